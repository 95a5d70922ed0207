/*
 * Scans for BLE devices, keeps a list with one entry per address and reports it through
 * LocalBroadcastManager intents. When SDK_INT is at least SCANLASTVER, startScan uses
 * BluetoothLeScanner; otherwise it uses the legacy BluetoothAdapter callback, which asks
 * ScannerServiceParser whether an advertisement fits the chosen scan type. Each accepted sighting
 * updates scaningList and broadcasts both the list and the single item. startScan ends itself
 * after a timeout. startScanEver keeps scanning and broadcasts the list every period until
 * stopScan, which sends the final list.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleDeviceScan {


    /**
     * Grows across scans: entries are added or updated but never removed here, and this same list
     * object goes into every list broadcast.
     */
    private ArrayList<BleDeviceItem>    scaningList = new ArrayList<>();

    /**
     * Passed to every ScannerServiceParser check; no method changes it.
     */
    private boolean mDiscoverableRequired = true;

    /**
     * Timeout in milliseconds for startScan, replaced by its argument.
     */
    private int scanTime = 3000;

    private Context context;

    /**
     * Guards stopScan so only the first call after a start stops the scan and broadcasts the
     * finished list.
     */
    private boolean mIsScanning = false;

    //扫描类型
    private byte mScantype =SCAN_TYPE_RENT;

    //定义类型
    static public final byte SCAN_TYPE_RENT = 0x01;
    /**
     * Chooses which parser the legacy callback uses. RENT and HOME call the same parser, and a
     * value outside these four accepts no device.
     */
    static public final byte SCAN_TYPE_HOME = 0x02;
    static public final byte SCAN_TYPE_DOORCONTROL = 0x03;
    static public final byte SCAN_TYPE_WIFIBOX = 0x04;

    //系统版本达到此值时才使用BluetoothLeScanner扫描
    public static final int SCANLASTVER = 100;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper. The
     * object must be built on a thread that has one, and the timeout runs there.
     */
    private final Handler mHandler = new Handler();

    private BluetoothManager bleManager;

    private TimerTask sendlocktask;

    /**
     * One Timer per scanner; each startScanEver schedules a new task on it.
     */
    private final Timer timer = new Timer();

    //使用handler定时广播扫描列表
    Handler handlerfindlock = new Handler(){
        // The Timer thread posts here, so periodic list broadcasts run on the constructing
        // thread's Looper.
        @Override
        public void handleMessage(Message msg) {
            BleDeviceScan.this.broadcastScanList(BroadcastConst.ACTION_SCAN_EVERTIMESPAN);
            super.handleMessage(msg);
        }
    };


    /**
     * The scan type stays SCAN_TYPE_RENT.
     */
    public BleDeviceScan(Context context){

        this.context = context;

        bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bleManager.getAdapter();
    }

    public BleDeviceScan(Context context,byte scantype){

        this.context = context;

        bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bleManager.getAdapter();
        mScantype = scantype;
    }

    /**
     * Sends the whole list under EXTRA_DATA with the given action.
     */
    private void broadcastScanList(String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(BroadcastConst.EXTRA_DATA, scaningList);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastScanOne(String action, BleDeviceItem deviceItem) {
        final Intent intent = new Intent(action);
        intent.putExtra(BroadcastConst.EXTRA_DATA, deviceItem);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * scantime is the number of milliseconds until the automatic stop. On the new-API path, each
     * call builds a fresh ScanCallback and fetches the scanner only if none is held; stopScan
     * clears both.
     */
    public void startScan(int scantime) {
        scanTime = scantime;
        if (Build.VERSION.SDK_INT >= SCANLASTVER) {
            leCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    Log.w("anlocklib", "find device");
                    if (Build.VERSION.SDK_INT >= SCANLASTVER) {
                        BluetoothDevice device = result.getDevice();

                        String deviceName = device.getName();
                        String deviceAddress = device.getAddress();
                        device.getType();
                        device.getBondState();
                        ScanRecord scanRecord = result.getScanRecord();

                        scanRecord.getAdvertiseFlags();
                        scanRecord.getTxPowerLevel();
                        scanRecord.getDeviceName();
                        List<ParcelUuid> puuids = scanRecord.getServiceUuids();
                        scanRecord.getServiceData();

                        int rssid = result.getRssi();

                        result.getTimestampNanos();

                        Log.w("anlocklib", "scandevice:" + deviceAddress + "  " + deviceName + rssid);
                        if (puuids != null && puuids.size() > 0) {
                            ParcelUuid puuid = puuids.get(0);
                            if (puuid.equals(new ParcelUuid(GlobalBle.RX_SERVICE_UUID))) {
                                BleDeviceScan.this.addScannedDevice(device, deviceName, rssid, 1);
                            }
                        }

                        BleDeviceScan.this.addScannedDevice(device, deviceName, rssid, 1);


                    }
                }

                @Override
                public void onScanFailed(int errorCode) {

                    super.onScanFailed(errorCode);
                }
            };
            if(scanner == null) {
                scanner = mBluetoothAdapter.getBluetoothLeScanner();
            }

            scanner.startScan(leCallback);

        }
        else {
            mBluetoothAdapter.startLeScan(mLEScanCallback);
        }

        mIsScanning = true;
        // Stops the scan after scanTime milliseconds unless stopScan has already run.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) {
                    stopScan();
                }
            }
        }, scanTime);
    }

    /**
     * Uses the legacy callback whatever the SDK level. The first list broadcast comes after
     * timespan milliseconds and then one follows each timespan, so 1000 gives one per second until
     * stopScan. Timer.schedule throws IllegalArgumentException for a timespan of zero or less,
     * after the scan has already started.
     */
    public void startScanEver(long timespan) {
        mBluetoothAdapter.startLeScan(mLEScanCallback);
        mIsScanning = true;
        sendlocktask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts a message and leaves the broadcast to
                // the handler.
                Message message = new Message();
                message.what = 1;
                handlerfindlock.sendMessage(message);
            }
        };

        timer.schedule(sendlocktask,timespan,timespan);
    }


    BluetoothLeScanner scanner;
    ScanCallback leCallback;

    /**
     * Does nothing unless a scan is running. Otherwise it also cancels any periodic task, then
     * broadcasts ACTION_SCAN_LISTFINISH with the accumulated list.
     */
    public void stopScan() {
        if (mIsScanning) {
            if (Build.VERSION.SDK_INT >= SCANLASTVER) {
                scanner.stopScan(leCallback);
                scanner = null;
                leCallback = null;
            }
            else {
                mBluetoothAdapter.stopLeScan(mLEScanCallback);
            }
            // a timeout still pending would stop the next scan
            mHandler.removeCallbacksAndMessages(null);
            mIsScanning = false;
            if(sendlocktask != null)
            {
                sendlocktask.cancel();
            }
            broadcastScanList(BroadcastConst.ACTION_SCAN_LISTFINISH);
       }
    }




    /**
     * 直接通过回调写入设备列表。列表中已存在设备的会对信号进行更新，不存在的直接添加。
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Runs for each legacy advertisement; only those accepted by the parser for mScantype
        // reach the list.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            boolean isshow = false;

            if (device != null ) {
                ScannerServiceParser.decodeDeviceName(scanRecord);
                try {
                    if(mScantype==SCAN_TYPE_RENT) {
                        isshow = ScannerServiceParser.decodeDeviceAdvDataNew(scanRecord, GlobalBle.RX_SERVICE_UUID, mDiscoverableRequired);
                    }
                    else if(mScantype==SCAN_TYPE_HOME) {
                        isshow = ScannerServiceParser.decodeDeviceAdvDataNew(scanRecord, GlobalBle.RX_SERVICE_UUID, mDiscoverableRequired);
                    }
                    else if(mScantype==SCAN_TYPE_WIFIBOX)
                    {
                        isshow = ScannerServiceParser.decodeDeviceAdvWifibox(scanRecord, GlobalBle.RX_SERVICE_UUID, mDiscoverableRequired);
                    }
                    else if(mScantype==SCAN_TYPE_DOORCONTROL)
                    {
                        isshow = ScannerServiceParser.decodeDeviceAdvDoorControl(scanRecord, GlobalBle.RX_SERVICE_UUID, mDiscoverableRequired);
                    }

                    if(isshow) {
                        // The name comes from the advertisement bytes rather than
                        // BluetoothDevice.getName, and the type is always 1.
                        BleDeviceScan.this.addScannedDevice(device, ScannerServiceParser.decodeDeviceName(scanRecord), rssi, 1);
                        Log.w("anlocklib", "scandevice:" + ScannerServiceParser.decodeDeviceName(scanRecord));
                    }

                } catch (Exception e) {
                    throw e;
                }
            }
        }
    };

    /**
     * indexOf relies on BleDeviceItem.equals, so any entry with the same address matches. A match
     * keeps its first name and type and takes only the new signal strength and time. Either way,
     * the full list is broadcast.
     */
    private void addOrUpdateDevice(BleDeviceItem device ) {

        int index = scaningList.indexOf(device);

        if (index >= 0) {
            //更新扫描的远程设备
            BleDeviceItem previousDevice = scaningList.get(index);
            previousDevice.setDeivceRssi(device.getDeivceRssi());
            previousDevice.setScantime(device.getScantime());
            Log.w("anlocklib", "update bleitem"+device.getDeviceName());
            broadcastScanList(BroadcastConst.ACTION_SCAN_LISTCHANGED);
            return;
        }

        //数据未找到，需要添加
        scaningList.add(device);
        broadcastScanList(BroadcastConst.ACTION_SCAN_LISTCHANGED);

    }

    /**
     * 提取扫描到的设备数据，构建结构，发送广播
     */
    private void addScannedDevice(BluetoothDevice device,String name,  int rssi,int devicetype) {
        BleDeviceItem bleDeviceItem = new BleDeviceItem();
        bleDeviceItem.setDeviceAddr(device.getAddress());
        bleDeviceItem.setDeviceName(name);
        bleDeviceItem.setDeivceRssi(rssi);
        bleDeviceItem.setDeviceType(devicetype);
        bleDeviceItem.setScantime(System.currentTimeMillis());
        addOrUpdateDevice(bleDeviceItem);

        // Sent after the list update and carries this new item, even when an existing entry was
        // updated and this item was not stored.
        broadcastScanOne(BroadcastConst.ACTION_SCAN_ONEDEVICE, bleDeviceItem);

    }
}
