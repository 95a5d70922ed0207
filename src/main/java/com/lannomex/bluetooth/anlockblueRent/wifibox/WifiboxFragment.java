/*
 * Scans for BLE Wi-Fi boxes and lets the user write Wi-Fi and server settings to one of them.
 * onStart binds the activity's views, creates the adapter, registers a local broadcast receiver
 * and only then starts the scan, so no result is missed. Each ACTION_SCAN_ONEDEVICE broadcast adds
 * a device to the list on the UI thread. Tapping a device checks the inputs, stops the scan and
 * connects to it. ACTION_DEVICE_CONNECTED triggers the setup write, and the matching
 * ACTION_DEVICE_OPERATE_COMPLETED shows success and rescans after 5 seconds. onStop stops the scan
 * and unregisters the receiver.
 */
package com.lannomex.bluetooth.anlockblueRent.wifibox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lannomex.bluetooth.anlockblueRent.BackHandledFragment;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceScan;
import com.lannomex.bluetooth.blehomelibrary.BleWifiBox;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

public class WifiboxFragment extends BackHandledFragment  {
    /**
     * Passed to every startScan call, both in onStart and in the rescan after a successful setup.
     */
    private static final int SCAN_DURATION = 80000;
    /**
     * Assigned only when a device row is tapped; the CONNECTED handler calls it, so a tap must
     * come first.
     */
    BleWifiBox bleWifiBox;
    BleDeviceScan bleDeviceScan;
    private final static String TAG = MainActivity.class.getSimpleName();
    private MainActivity mActivity;

    private boolean mIsScanning = false;
    private WifiboxAdapter mAdapter;
    private ListView showlist = null;

    private EditText editSsidname = null;
    private EditText editSsidpass = null;
    private EditText editSsidnamebak = null;
    private EditText editSsidpassbak = null;
    private Spinner spinSsidtype = null;
    /**
     * Set to true after the first back press pops the back stack, so later presses return false
     * and are left to the host.
     */
    private boolean hadIntercept;
    //记录当前调用的命令名,用于区分操作完成的通知.
    String strCallFuncname = "";


    public static WifiboxFragment newInstance() {
        WifiboxFragment fragment = new WifiboxFragment();
        return fragment;
    }
    public WifiboxFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_wifibox, container, false);

    }
    /**
     * Each scan clears the list and builds a new BleDeviceScan, so a rescan starts empty. Results
     * come back as ACTION_SCAN_ONEDEVICE broadcasts, not as a return value.
     */
    private void startScan(int sec) {
        mAdapter.clearDevices();
        bleDeviceScan = new BleDeviceScan(mActivity.getBaseContext(),BleDeviceScan.SCAN_TYPE_WIFIBOX);
        mIsScanning = true;
        bleDeviceScan.startScan(sec);
    }
    private void stopScan() {
        // The flag stops stopScan from touching bleDeviceScan when no scan has been started.
        if (mIsScanning) {
            bleDeviceScan.stopScan();
            mIsScanning = false;
        }
    }

    private void addScannedDevice(final BleDeviceItem item)
    {
        // A broadcast can arrive after the fragment has left its activity; the item is then
        // dropped. Otherwise the adapter change is posted to the UI thread.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.addOrUpdateDevice(item);
                }
            });
        }
    }

    /**
     * 处理该界面的返回按钮.
     */
    @Override
    protected boolean onBackPressed() {
        if (hadIntercept) {
            return false;
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
            hadIntercept = true;
            return true;
        }
    }

    /**
     * Lists the five actions that ScanDeviceChangeReceiver checks; the handlers for list-changed
     * and list-finish are empty.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED");
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH");
        intentFilter.addAction("com.lannomex.ACTION_SCAN_ONEDEVICE");
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_CONNECTED");
        intentFilter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
        return intentFilter;
    }
    /*订阅实现的扫描到的设备的列表*/
    private final BroadcastReceiver ScanDeviceChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //扫描到一个锁时,就通知 主界面的显示扫描到的蓝牙列表.
            if (action.equals("com.lannomex.ACTION_SCAN_ONEDEVICE")) {
                // EXTRA_DATA carries the scanned device as a Parcelable.
                BleDeviceItem deviceItem = intent.getParcelableExtra("com.lannomex.EXTRA_DATA");
                Log.w(TAG, "bledevice broadcast:" + "com.lannomex.ACTION_SCAN_ONEDEVICE");
                Log.w(TAG, "bledevice type:" + deviceItem.getDeviceType());

                addScannedDevice(deviceItem);
            }

            //扫描结束后的通知.
            if(action.equals("com.lannomex.ACTION_SCAN_LISTFINISH")){
            }
            if (action.equals("com.lannomex.ACTION_SCAN_LISTCHANGED")) {
            }
            //已经连接上了蓝牙,写入盒子设置.
            if(action.equals("com.lannomex.ACTION_DEVICE_CONNECTED")){
                Log.w(TAG, "bledevice broadcast:" + "com.lannomex.ACTION_DEVICE_CONNECTED");
                // 获得所选wifi的加密名
                String waptype = spinSsidtype.getSelectedItem().toString().trim().substring(0,1);
                strCallFuncname = "WriteBoxSetup";
                // The entered values are stored on the activity so that onStart can refill the
                // fields when the fragment is shown again.
                mActivity.wifiname = editSsidname.getText().toString();
                mActivity.wifipass = editSsidpass.getText().toString();
                mActivity.wifinamebak = editSsidnamebak.getText().toString();
                mActivity.wifipassbak = editSsidpassbak.getText().toString();
               mAdapter.clearDevices();
                // Sends the apartment key, the configured server IP and port, a fresh 16-character
                // random string, then the primary and backup SSID and password pairs, all trimmed.
                bleWifiBox.WriteBoxSetup(mActivity.mainApp.apart.getApartkey().trim(),
                        GlobalData.wifiboxip.trim(),
                        GlobalData.wifiboxport.trim(),
                        SecurityEncode.getRandomString(16),
                        editSsidname.getText().toString().trim(),editSsidpass.getText().toString().trim(),waptype,
                        editSsidnamebak.getText().toString().trim(),editSsidpassbak.getText().toString().trim(),waptype

                );
            }

            //操作完成,就知道是那个命令了.
            if(action.equals("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED")) {
                // strCallFuncname records which command was issued, so only completion of the box
                // setup write gets acted on.
                if(strCallFuncname.equals("WriteBoxSetup")){
                    mActivity.showMessage("盒子设置成功",0);
                    //5秒后重新扫描.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           startScan(SCAN_DURATION);
                        }
                    }, 5000);
                }

            }
        }
    };
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, because this fragment reads and writes its fields such as
        // wifiname and mainApp.
        try {
            mActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeviceSelectedListener");
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up through the activity, not the fragment's own view, so they must be
        // in the activity's hierarchy by the time onStart runs.
        editSsidname = (EditText) mActivity.findViewById(R.id.editwifissiduser);
        editSsidpass = (EditText) mActivity.findViewById(R.id.editwifissidpass);
        spinSsidtype = (Spinner) mActivity.findViewById(R.id.spinner_wap);
        showlist = (ListView) mActivity.findViewById(R.id.listwifibox);
        editSsidnamebak = (EditText) mActivity.findViewById(R.id.editwifissiduserbak);
        editSsidpassbak = (EditText) mActivity.findViewById(R.id.editwifissidpassbak);

        showlist.setEmptyView(mActivity.findViewById(android.R.id.empty));
        // A new adapter is built on every start, so results from an earlier visit are discarded.
        showlist.setAdapter(mAdapter=new WifiboxAdapter(getActivity()));

        showlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 输入有效判断,再启动连接.
                if(editSsidname.getText().toString().trim().isEmpty()){
                    editSsidname.setError("不能为空");
                    return;
                }
                if(editSsidpass.getText().toString().trim().isEmpty()){
                    editSsidpass.setError("不能为空");
                    return;
                }

                // The scan is stopped before connecting. The tapped position resolves to a device
                // through getItem, which skips the title row; title and placeholder rows are not
                // enabled for clicks.
                stopScan();
                //建立连接,自动操作
                bleWifiBox = BleWifiBox.getInstance(mActivity.getBaseContext());
                LannomexBleDeviceItem boxItem = new LannomexBleDeviceItem();
                boxItem.mac = ((BleDeviceItem) mAdapter.getItem(position)).getDeviceAddr();
                bleWifiBox.BleConnect(boxItem);
            }
        });

        // Refills the inputs with the values last saved on the activity.
        editSsidname.setText(mActivity.wifiname);
        editSsidpass.setText(mActivity.wifipass);
        editSsidnamebak.setText(mActivity.wifinamebak);
        editSsidpassbak.setText(mActivity.wifipassbak);

        mActivity.wifipass = editSsidpass.getText().toString();
        mActivity.wifinamebak = editSsidnamebak.getText().toString();
        mActivity.wifipassbak = editSsidpassbak.getText().toString();

        //广播接收注册
        LocalBroadcastManager.getInstance(mActivity.getBaseContext()).registerReceiver(ScanDeviceChangeReceiver,
                makeGattUpdateIntentFilter());

        //最后开始扫描
        startScan(SCAN_DURATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart: stops any active scan and unregisters the receiver, so later broadcasts
        // no longer reach this fragment.
        if (mIsScanning) {
            stopScan();
        }
        LocalBroadcastManager.getInstance(mActivity.getBaseContext()).unregisterReceiver(ScanDeviceChangeReceiver);

    }

}
