/*
 * Runs a patrol screen that lists the rooms of the chosen building type, scans BLE advertisements
 * to mark which room locks were seen, and uploads the seen rooms to a SOAP web service. Choosing a
 * spinner entry fetches the room list on an HttpThread, which replaces houselist and installs a
 * new BroadcastAdapter on the UI thread. While a scan runs, ScanDeviceChangeReceiver matches each
 * lock's name against HouseNo, marks the room found and stores a value read from its advertisement
 * data. Stopping the scan, or confirming exit during one, serializes the found rooms to JSON and
 * posts them; whether a scan is running is kept only in the button's label text.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainApplication;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouseType;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataHouseBroad;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.BroadcastData;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockblueRent.utility.CommProgressDialog;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class BroadcastActivity extends AppCompatActivity {
    /**
     * The same tag is passed to the scanner and appended to the action names in
     * makeGattUpdateIntentFilter and onReceive, so all three must agree for scan results to arrive
     * here.
     */
    private static final String BLETAG = "_BROAD";
    /**
     * Rooms of the selected building type. It is replaced wholesale by each successful room-list
     * fetch, and the scan receiver fills in IsFind, WriteTime, RoomVol and WriteUser on its
     * entries in place.
     */
    private List<DataHouseBroad> houselist = new ArrayList<>();
    private Toolbar tb;

    /**
     * Created lazily on the first button press, so it stays null if the user never starts a scan;
     * onDestroy checks for that before stopping it.
     */
    LannomexBleScan bleDeviceScan;
    private BootstrapButton btnScan;
    private Spinner spinnerBuild;

    private RecyclerView mRecyclerView;
    private BroadcastAdapter mAdapter;

    private CommProgressDialog progressDialog = null;
    public  MainApplication mainApp = null;

    private DBManager dbManager;

    /**
     * Set when the user confirms leaving mid-scan; HttpThread then finishes the activity, but only
     * after the upload returns code 1.
     */
    private boolean isExit = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        InitView();
        InitData();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(bleDeviceScan!=null&&bleDeviceScan.isScanning()){
            bleDeviceScan.stopScan();
        }
        // Pairs with the registration in InitData so the receiver stops firing once the activity
        // is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ScanDeviceChangeReceiver);
    }


    @Override
    public void onBackPressed()
    {
        // The label is the only record of scan state: showing the stop text means a scan is in
        // progress, so leaving asks for confirmation and uploads first.
        if (this.btnScan.getText().equals("停止巡查")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("正在巡查操作,是否退出?");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Must be set before the upload starts, because HttpThread reads it when the
                    // response arrives.
                    isExit = true;
                    //遍历所有数据
                    List<BroadcastData> findData = new ArrayList<>();
                    for (DataHouseBroad house : houselist) {
                        if(house.IsFind){
                            BroadcastData bData = new BroadcastData();
                            bData.apartid=mainApp.apart.getApartid().trim();
                            bData.para=house.RoomVol;
                            bData.username=house.WriteUser;
                            bData.roomno=house.HouseNo.trim();
                            bData.writetime=house.WriteTime;
                            bData.sendtime=new Date();
                            findData.add(bData);
                        }
                    }
                    // With nothing found the activity closes at once; otherwise it closes only
                    // after a successful upload and stays open if the upload fails.
                    if (findData.size() != 0) {
                        // Same date pattern that HttpThread uses to parse the room list, so
                        // WriteTime values go back in the form they came in.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        String jsonStr = gson.toJson(findData);
                        ResponseUpdateBroadcastData(jsonStr);
                    } else {
                        finish();
                    }
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        else {
            finish();
        }
    }

    private void InitView(){
        //ToolBar 设置
        tb = (Toolbar) findViewById(R.id.bmtool_bar);
        tb.setBackgroundColor(ContextCompat.getColor(BroadcastActivity.this, R.color.colorPrimary));
        setTitle("门锁巡查");
        tb.setTitleTextColor(Color.WHITE);
        setSupportActionBar(tb);//显示ToolBar

        // One dialog is shared by both requests; each request shows it and HttpThread dismisses it
        // in its finally block.
        if (progressDialog == null) {
            progressDialog = CommProgressDialog.createDialog(BroadcastActivity.this,0);
        }

        mainApp=(MainApplication) getApplication();

        btnScan=(BootstrapButton) findViewById(R.id.btn_broad_start);
        btnScan.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // BluetoothManager and its adapter are only fetched on the first press, and the
                // scanner is reused for every later start and stop.
                if (bleDeviceScan == null) {
                    BluetoothManager bleManager = (BluetoothManager)
                            getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bleAdapter = bleManager.getAdapter();
                    bleDeviceScan = new LannomexBleScan(BroadcastActivity.this, BLETAG, bleAdapter);
                }
                // Start branch: the spinner is disabled while scanning so the room list cannot be
                // replaced mid-patrol and lose the found flags.
                if (btnScan.getText().equals("开始巡查")) {
                    //启动扫描
                    bleDeviceScan.startScan(-1);
                    //UI处理
                    btnScan.setText("停止巡查");
                    spinnerBuild.setEnabled(false);
                }
                else {
                    //停止扫描
                    bleDeviceScan.stopScan();
                    //UI处理
                    btnScan.setText("开始巡查");
                    spinnerBuild.setEnabled(true);
                    //上传记录
                    List<BroadcastData> findData = new ArrayList<>();
                    for (DataHouseBroad house : houselist) {
                        if(house.IsFind){
                            BroadcastData bData = new BroadcastData();
                            bData.apartid=mainApp.apart.getApartid().trim();
                            bData.para=house.RoomVol;
                            bData.username=house.WriteUser;
                            bData.roomno=house.HouseNo.trim();
                            bData.writetime=house.WriteTime;
                            bData.sendtime=new Date();
                            findData.add(bData);
                        }
                    }
                    // Unlike the back-press path, an empty result here just skips the upload and
                    // keeps the activity open.
                    if(findData.size()>0) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        String jsonStr = gson.toJson(findData);
                        ResponseUpdateBroadcastData(jsonStr);
                    }
                }
            }
        });

        spinnerBuild= (Spinner) findViewById(R.id.spinner_build);
        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        // Entries are the trimmed type names from mainApp.housttypelist; the selected text is sent
        // unchanged as the housetype parameter.
        for(DataHouseType type : mainApp.housttypelist){
            spAdapter.add(type.getTypename().trim());
        }
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBuild.setAdapter(spAdapter);
        // Spinner reports an initial selection once its adapter has items, which triggers the
        // first room-list fetch without user action.
        spinnerBuild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String seletType=spinnerBuild.getSelectedItem().toString();
                ResponseHouseList(seletType);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mRecyclerView=(RecyclerView)findViewById(R.id.recycler_broadcast);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void InitData(){
        // The filter holds three actions, but onReceive acts only on the list-changed one.
        LocalBroadcastManager.getInstance(this).registerReceiver(ScanDeviceChangeReceiver, makeGattUpdateIntentFilter(BLETAG));
        dbManager=new DBManager(this);
    }

    private final BroadcastReceiver ScanDeviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The list-finished and one-device actions are received but fall through with no
            // effect.
            if (action.equals("com.lannomex.ACTION_SCAN_LISTCHANGED" + BLETAG)) {
                try {
                    final List<LannomexBleDeviceItem> tempList =    // 注意此处与约定的键一致
                            intent.getParcelableArrayListExtra("com.lannomex.EXTRA_DATA");
                    // A missing extra makes this throw a NullPointerException, which the empty
                    // catch below swallows, so the broadcast is ignored.
                    tempList.size();
                    // Matching runs on the UI thread because it mutates houselist entries and then
                    // calls notifyDataSetChanged.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (houselist) {
                                for (LannomexBleDeviceItem blelock : tempList) {
                                    // Only lock devices that carry advertisement data can be
                                    // matched; everything else is skipped.
                                    if(blelock.deviceType!=LannomexBleDeviceItem.DEVICE_TYPE_LOCK) continue;
                                    if(blelock.mdata==null) continue;
                                    for (DataHouseBroad house : houselist) {
                                        // The first sighting wins: later advertisements from the
                                        // same lock do not update time, value or user.
                                        if(house.IsFind) continue;  //已巡查找到,不再处理
                                        // Match is by trimmed lock name against trimmed HouseNo,
                                        // so every room sharing that number is marked.
                                        if (house.HouseNo.trim().equals(blelock.name.trim())) {
                                            house.IsFind = true;
                                            house.WriteTime = new Date();
                                            byte[] data = new byte[8];
                                            // Takes the eight bytes at offsets 2 to 9 of the
                                            // advertisement data and reads them as a little-endian
                                            // long.
                                            System.arraycopy(blelock.mdata, 2, data, 0, 8);
                                            house.RoomVol=byteToLong_litile(data);
                                            house.WriteUser=mainApp.dataLogin.loginUser.trim();
                                        }
                                    }
                                }
                            }
                            // Redraws every row, so newly found rooms switch to the found
                            // background and show their value.
                            mAdapter.notifyDataSetChanged();
                         }
                    });
                } catch (Exception ex) {
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter(String tag) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTCHANGED" + tag);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_LISTFINISH" + tag);
        intentFilter.addAction("com.lannomex.ACTION_SCAN_ONEDEVICE" + tag);
        return intentFilter;
    }


    /**
     * Reads up to eight bytes as a little-endian long: {0x01, 0x02, 0, 0, 0, 0, 0, 0} gives 0x0201
     * = 513. More than eight bytes throws BufferOverflowException on put, and fewer leaves the
     * limit below eight so getLong throws BufferUnderflowException.
     */
    public static long byteToLong_litile(byte[] b) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b, 0, b.length);
        // flip sets the limit to the bytes written and the position back to 0, so getLong reads
        // from the first byte.
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Asks the service for the rooms of one building type; the reply is handled in HttpThread
     * under the GetHouseListForBroadcast branch.
     */
    public void ResponseHouseList(String houseType){
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // Re-decodes the default-charset bytes as UTF-8, which leaves the text unchanged when
            // the default charset is UTF-8; an exception only prints a trace and the request goes
            // out with whatever was added.
            params.put("apartid", new String(mainApp.apart.getApartid().toString().getBytes(), "UTF-8"));
            params.put("housetype", new String(houseType.toString().getBytes(), "UTF-8"));
            params.put("verifydata", new String(mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace = "http://rental.example/";
        String methodName = "GetHouseListForBroadcast";
        progressDialog.setMessage("正在获取巡查数据...");
        progressDialog.show();
        // Starts the worker immediately; this method returns before the reply arrives.
        thread.doStart("http://c.rental.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }

    /**
     * Posts the JSON array of found rooms with the login token; HttpThread handles the reply under
     * the UpdateBroadcastData branch.
     */
    public void ResponseUpdateBroadcastData(String datajson){
        HttpThread thread = new HttpThread(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("datajson", new String(datajson.getBytes(), "UTF-8"));
            params.put("verifydata", new String(mainApp.dataLogin.token.toString().getBytes(), "UTF-8"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        String nameSpace = "http://rental.example/";
        String methodName = "UpdateBroadcastData";
        progressDialog.setMessage("正在提交巡查数据...");
        progressDialog.show();
        thread.doStart("http://c.rental.example:9999/ServiceRentToken.asmx", nameSpace, methodName, params);
    }

    /**
     * One-shot worker: doStart stores the request and starts the thread, and since a Thread can be
     * started only once, each call needs a new instance.
     */
    public class HttpThread extends Thread {
        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, Object> params = null;
        public HttpThread(Handler hander) {
            handle = hander;
        }

        public void doStart(String url, String nameSpace,
                            String methodName, HashMap<String, Object> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            start();
        }

        @Override
        public void run() {
            super.run();
            try {
                // The method name picks how the reply is handled; any other name makes no call and
                // just dismisses the dialog.
                if (methodName.equals("GetHouseListForBroadcast"))
                {
                    SoapObject result = CallWebService.CallWebService(url,nameSpace,methodName,params);
                    DataResult dataResult = new DataResult(result);
                    // Code -2 hands control to mainApp.AuthFail on the UI thread, and any code
                    // other than 1 shows the service message; in both cases the current list stays
                    // as it was.
                    if (dataResult.resultCode == -2) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    if(dataResult.resultCode!=1) {
                        GlobalData.ShowFailMsg(BroadcastActivity.this, String.format("取房间列表失败:%s",dataResult.message));
                        return;
                    }
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    // The parsed list replaces houselist, and the adapter is rebuilt around it
                    // rather than notified, because the old adapter still holds the previous list
                    // object.
                    houselist = gson.fromJson(dataResult.data, new TypeToken<ArrayList<DataHouseBroad>>() {}.getType());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter=new BroadcastAdapter(BroadcastActivity.this,houselist);
                            mRecyclerView.setAdapter(mAdapter);
                        }
                    });
                }
                else if (methodName.equals("UpdateBroadcastData")) {
                    SoapObject result = CallWebService.CallWebService(url,nameSpace,methodName,params);
                    DataResult dataResult = new DataResult(result);
                    if (dataResult.resultCode == -2) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mainApp.AuthFail();
                            }
                        });
                        return;
                    }
                    if(dataResult.resultCode!=1) {
                        GlobalData.ShowFailMsg(BroadcastActivity.this, String.format("上传巡查记录失败:%s",dataResult.message));
                        return;
                    }
                    // Only the back-press path sets isExit, so a normal stop-scan upload leaves
                    // the activity open.
                    if(isExit) finish();
                }
            }
            catch (Exception ex) {
                GlobalData.ShowFailMsg(BroadcastActivity.this, String.format("网络请求出错:%s",ex.getMessage()));
            }
            finally {
                // Runs on every exit from run, including the early returns, so the dialog never
                // stays up after a reply or an error.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

}
