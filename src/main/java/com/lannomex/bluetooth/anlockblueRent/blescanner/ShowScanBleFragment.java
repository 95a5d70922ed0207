/*
 * Dialog that runs a BLE scan, lists the results and hands the tapped device to the host activity.
 * onAttach takes the host as OnDeviceSelectedListener. onCreateDialog reads the arguments,
 * registers the receiver, builds the list and calls InitData, which loads stored broadcast records
 * for the apartment and starts LannomexBleScan. Each list-change broadcast is sorted by signal,
 * merged into the adapter and written into broadcastList. onDetach saves that list, stops the scan
 * and unregisters the receiver. The host must be a MainActivity.
 */
package com.lannomex.bluetooth.anlockblueRent.blescanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.BroadcastData;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

public class ShowScanBleFragment extends DialogFragment {
    private static final String TAG = ShowScanBleFragment.class.getSimpleName();
    LannomexBleScan bleDeviceScan;
    private RecyclerView mRecyclerView;
    private ScanAdapter myAdapter;
    private boolean isScaning = false;
    private OnDeviceSelectedListener mListener;
    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Shared by reference with the ScanAdapter; onItemClick positions index into it.
     */
    private List<LannomexBleDeviceItem> mDataList = new ArrayList<LannomexBleDeviceItem>();
    private String mTitle;
    private int scanType = -1;
    private boolean showInitDevice = true;
    private Context mContext;
    private TextView txtTitle;
    /**
     * Suffix added to every scan action name. It must match the tag given to LannomexBleScan so this
     * dialog gets only its own scan's intents.
     */
    private static final String BLETAG ="_SCAN";
    public static final ParcelUuid mUuid = ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    private DBManager dbManager = null;

    private String apartId ;
    private String loginUser;

    //本地数据库中的广播记录
    private List<BroadcastData> broadcastList;

    // 创建实例并传入扫描类型、是否显示待初始化设备及标题
    public static ShowScanBleFragment newInstance(int vscanType,boolean vshowinit,String title) {
        // Fields are set directly for immediate use and also saved as arguments, because
        // onCreateDialog rereads them from the arguments when the dialog is recreated.
        ShowScanBleFragment f = new ShowScanBleFragment();
        f.scanType = vscanType;
        f.showInitDevice = vshowinit;
        f.mTitle = title;
        //参数保存扫描类型、是否显示待初始化设备及标题,重建的对话框从中读取
        Bundle args = new Bundle();
        args.putInt("scantype", vscanType);
        args.putBoolean("showinit", vshowinit);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        try {
            // If the host does not implement the interface, a message is shown and mListener stays
            // null.
            this.mListener = (OnDeviceSelectedListener) context;
        } catch (ClassCastException e) {
            GlobalData.ShowFailMsg((Activity) mContext, e.getMessage().toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //退出时保存广播记录
        if(broadcastList.size() >0 )
            dbManager.UpdateBroadcastLogList(broadcastList);
        //停止扫描
        bleDeviceScan.stopScan();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(ScanDeviceChangeReceiver);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        scanType = getArguments().getInt("scantype");
        showInitDevice = getArguments().getBoolean("showinit");
        mTitle = getArguments().getString("title");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_show_ble, null);


            //注册广播接收
            LocalBroadcastManager.getInstance(mContext).registerReceiver(ScanDeviceChangeReceiver, makeGattUpdateIntentFilter(BLETAG));
            // 初始化view
            this.InitView(dialogView);
            this.InitData();

            AlertDialog dialog = builder.setView(dialogView).create();
            //只能通过点击按钮来取消dialog
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        } catch (Exception ex)
        {
            GlobalData.ShowFailMsg((Activity) mContext, ex.getMessage().toString());
            // Any failure while building shows the message and returns no dialog.
            return null;
        }

    }
    public void InitView(View view) {
        txtTitle = (TextView)view.findViewById(R.id.txtscantitle);
        txtTitle.setText(String.format("扫描中(%s)",mTitle));
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_scanble);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        myAdapter = new ScanAdapter(mContext,mDataList,scanType,showInitDevice);
        mRecyclerView.setAdapter(myAdapter);
        myAdapter.setOnItemClickListener(new ScanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The scan is stopped before the device is handed over and the dialog is
                // dismissed.
                bleDeviceScan.stopScan();
                mListener.onDeviceSelected(mDataList.get(position));
                dismiss();
            }
        });
    }

    public void InitData() {

        if(dbManager ==null)
        {
            dbManager = new DBManager((mContext));
        }

        // The apartment id keys both the database query and every new broadcast record; the login
        // user is stamped on each record touched.
        this.apartId =((MainActivity)mContext).mainApp.apart.getApartid().trim();
        loginUser = ((MainActivity)mContext).mainApp.dataLogin.loginUser.trim();
        broadcastList = dbManager.QueryBroadcastLog(apartId);

        for (BroadcastData item : broadcastList) {
            SecurityEncode.long2Byte(item.para);
            Log.w("aa","aa");
        }

        new Gson();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Scan results come back as local broadcasts whose actions carry BLETAG, matching the
        // filter registered in onCreateDialog.
        bleDeviceScan = new LannomexBleScan(mContext,BLETAG,mBluetoothAdapter);
        bleDeviceScan.startScan(-1);
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(LannomexBleDeviceItem device);
        void onDialogCanceled();
    }

    private final BroadcastReceiver ScanDeviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Of the three registered actions, only list changes are handled.
            if (action.equals("com.lannomex.ACTION_SCAN_LISTCHANGED" + BLETAG)) {
                try
                {
                    List<LannomexBleDeviceItem> tempList =
                            intent.getParcelableArrayListExtra("com.lannomex.EXTRA_DATA");
                    //按信号强度从强到弱排序
                    Collections.sort(tempList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            int one = ((LannomexBleDeviceItem) lhs).rssi;
                            int two = ((LannomexBleDeviceItem) rhs).rssi;
                            return two - one;
                        }
                    });
                    tempList.size();
                    myAdapter.update(tempList);
                    NotifyBroadcastLog(tempList);

                } catch (Exception ex) {
                }
                // Runs even when the merge threw.
                myAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Builds the three scan action names, each with the tag appended.
     */
    private static IntentFilter makeGattUpdateIntentFilter(String vtag) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED" + vtag);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH" + vtag);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_ONEDEVICE" + vtag);
        return intentFilter;
    }

    /**
     * 用扫描到的门锁广播数据更新广播记录列表
     */
    private void NotifyBroadcastLog(List<LannomexBleDeviceItem> lisDevice) {

        boolean isFind;
        BroadcastData newitem;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (LannomexBleDeviceItem item : lisDevice) {
            //不是门锁或者数据不正确则跳过
            if(item.deviceType != LannomexBleDeviceItem.DEVICE_TYPE_LOCK ||  item.mdata ==null)
                continue;
            if(item.mdata.length <8)
                continue;

            isFind=false;
            // Records match on trimmed device name against room number. The loop does not stop at
            // the first hit, so every record with that room number is updated.
            for (BroadcastData bitem : this.broadcastList) {
                if(item.name.trim().equals(bitem.roomno.trim()))
                {
                    bitem.para = SecurityEncode.byteToLong(item.mdata);
                    bitem.writetime = new Date();
                    bitem.username =loginUser;
                    isFind =true;
                }
            }
            //需要新建
            if(isFind ==false) {
                try {
                    newitem = new BroadcastData();
                    newitem.apartid = apartId;
                    newitem.roomno = item.name.trim();
                    newitem.para = SecurityEncode.byteToLong(item.mdata);
                    newitem.username = loginUser;
                    newitem.writetime = new Date();
                    newitem.sendtime = sdf.parse("1900-01-01 00:00:00");
                    broadcastList.add(newitem);
                } catch (ParseException p) {
                }

            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
