/*
 * Runs a BLE scan and keeps a list of matching devices, one entry per address. startScan uses the
 * BluetoothLeScanner path, filtered by the RX service UUID, when isNewScan holds, otherwise the
 * legacy startLeScan path, whose callback decodes the raw advertisement itself and keeps only
 * records carrying the expected 128-bit UUID. Each accepted result adds or updates an entry, then
 * the whole list is broadcast locally under an action with broadcastTag appended and passed to the
 * listener. A positive scan time arms a Handler timeout that reports a timeout and an error, then
 * calls stopScan, which broadcasts the finish action and starts a fresh list.
 */
package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.ErrorConst;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class LannomexBleScan {

    private static final String TAG = LannomexBleScan.class.getSimpleName();

    private Context mContext;
    // sdk版本达到此值,使用新的掃描api
    public static final int SCANLASTVER = 200;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothLeScanner scanner;

    private BluetoothManager bleManager;


    public static final ParcelUuid mUuid = new ParcelUuid(GlobalBle.RX_SERVICE_UUID);

    private ArrayList<LannomexBleDeviceItem> scanList = new ArrayList<>();

    private String broadcastTag;
    //服务UUID的小端字节序，用于比对广播数据
    public static final byte[] sUuidBytes = {(byte) 0x9e, (byte) 0xca, (byte) 0xdc, (byte) 0x24, (byte) 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0, (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, (byte) 0x01, (byte) 0x00, (byte) 0x40, (byte) 0x6e};

    /**
     * 标識扫描是否启动
     */
    private boolean mIsScanning = false;
    /**
     * 扫描超时处理
     */
    private final Handler mHandler = new Handler();
    /**
     * Milliseconds, passed to postDelayed; zero or less leaves the scan running until stopScan.
     */
    private int scanTime;

    /**
     * Single listener; while it is null the three forwarding methods do nothing.
     */
    private LannomexBleScanCallback listener;

    public LannomexBleScan(Context context,String broadcasttag,BluetoothAdapter adapter) {
        this.mContext = context;
        this.broadcastTag = broadcasttag;
        this.mBluetoothAdapter = adapter;
    }

    public void onScanList(ArrayList<LannomexBleDeviceItem> devlist) {
        if (this.listener != null) {
            listener.onScanList(devlist);
        }
    }

    public void onScanTimeout() {
        if (this.listener != null) {
            listener.onScanTimeout();
        }
    }


    public void onCallError(BleError error) {
        if (this.listener != null) {
            listener.onCallError(error);
        }
    }

    public void setLannomexBleScanCallback(LannomexBleScanCallback callback) {
        this.listener = callback;
    }


    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Receivers must register for the action with broadcastTag appended. The extra and the
     * listener both get the live scanList, which stopScan replaces with a new list right after the
     * finish broadcast, so the finished list stays as it was sent.
     */
    private void broadcastScanList(String action) {
        try {
            final Intent intent = new Intent(action + broadcastTag);
            intent.putExtra("com.lannomex.EXTRA_DATA", scanList);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            this.onScanList(scanList);
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            this.onCallError(error);
        }
    }

    /**
     * Sends one item under the same extra key as the list broadcasts, so receivers tell the two
     * apart only by action.
     */
    private void broadcastScanOne(String action, LannomexBleDeviceItem item) {
        final Intent intent = new Intent(action + broadcastTag);
        intent.putExtra("com.lannomex.EXTRA_DATA", item);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Linear search by BluetoothDevice address, returning the first match or null.
     */
    private LannomexBleDeviceItem findDevice(ScanResult result) {
        for (LannomexBleDeviceItem item : scanList) {
            if (item.matches(result)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches on mac strings with surrounding spaces trimmed; the legacy callback uses it before
     * inserting a decoded item.
     */
    private LannomexBleDeviceItem findDevice(LannomexBleDeviceItem bledev) {
        for (LannomexBleDeviceItem item : scanList) {
            if (item.mac.trim().equals(bledev.mac.trim())) {
                return item;
            }
        }

        return null;
    }

    public Boolean isNewScan() {
        // SDK_INT must reach SCANLASTVER, 200, for the BluetoothLeScanner path; any lower level
        // goes to startLeScan.
        if (Build.VERSION.SDK_INT >= SCANLASTVER) {
            return true;
        }
        return false;
    }

    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Comment out the below line to see all BLE devices around you
        builder.setServiceUuid(mUuid);
        // Only advertisements carrying mUuid reach scanCallback, so this path does no further UUID
        // check.
        scanFilters.add(builder.build());

        return scanFilters;
    }


    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        return builder.build();
    }

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.w(TAG, String.format("lannomex BleScan Device onScanResult:%s", result.toString()));
            // A device already seen is updated in place; a missing scan record resets name and
            // mdata to null, while device and sdata keep their first values.
            LannomexBleDeviceItem device = findDevice(result);
            if (device == null) {
                device = new LannomexBleDeviceItem(result);
                scanList.add(device);
            } else {
                device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                device.rssi = result.getRssi();
                device.mdata = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(1897) : null;

                if(device.mdata!=null) {
                    // Same rule as LannomexBleDeviceItem: fewer than three bytes leaves type and
                    // voltage unchanged.
                    if (device.mdata.length >= 3) {
                        device.deviceType = device.mdata[0];
                        device.voltage = device.mdata[1];
                    }
                }
            }
            // Sent after every result, repeats included, so receivers always get the whole current
            // list.
            broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // The settings set no report delay, so batched results are not expected; they are only
            // logged and never reach scanList.
            Log.w(TAG, String.format("lannomex leScan Device onBatchScanResults:%s ", results.toString()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // No error goes to the listener here, and mIsScanning stays true until stopScan or the
            // timeout runs.
            super.onScanFailed(errorCode);
        }
    };


    public void startScan(int scantime)
    {
        try {

            //扫描
            this.scanTime = scantime;
            if (isNewScan()){

                BluetoothLeScanner mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), this.scanCallback);
            } else {
                mBluetoothAdapter.startLeScan(mLEScanCallback);
            }

            // Set only once the start call returns; if it throws, the catch reports the error and
            // the flag stays as it was.
            mIsScanning = true;
            if (scantime > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the timeout work when stopScan has already cleared the flag.
                        if (mIsScanning) {
                            // Timeout first, then an error, then stopScan, so the listener hears
                            // of the timeout before the final list reaches onScanList.
                            onScanTimeout();
                            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW,
                                    "扫描超时");
                            onCallError(error);
                            stopScan();
                        }
                    }
                }, scanTime);
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            this.onCallError(error);
        }
    }


    /**
     * 实现mLEScanCallback方法
     */

    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            if(device!=null)
            {
                try{
                    // Name, address and rssi come from the platform; decodeDeviceAdvData may then
                    // replace name with the advertised complete local name.
                    LannomexBleDeviceItem item = new LannomexBleDeviceItem();
                    item.device = device;
                    item.name = device.getName();
                    item.mac = device.getAddress();
                    item.rssi =rssi;

                    // Records without the expected 128-bit UUID list return false and are dropped
                    // with no broadcast.
                    if (decodeDeviceAdvData(scanRecord, null, item, true)) {
                        LannomexBleDeviceItem found = findDevice(item);
                        if (found == null) {
                            scanList.add(item);
                        } else {
                            // Only rssi, mdata and deviceType are refreshed, so an advert without
                            // manufacturer data resets mdata to null and deviceType to 0; voltage,
                            // name and sdata keep their first values.
                            found.rssi = item.rssi;
                            found.mdata = item.mdata;
                            found.deviceType = item.deviceType;
                        }
                        broadcastScanList("com.lannomex.ACTION_SCAN_LISTCHANGED");
                    }
                }
                catch (Exception e)
                {
                    BleError error  = new BleError(ErrorConst.ERROR_TYPE_NOKNOW,ErrorConst.ERROR_TYPE_NOKNOW,String.format("%s:%s",getMethodName(),e.getMessage().trim()));
                    onCallError(error);
                }

            }
        }
    };

    /**
     * 获取运行的当前方法名称
     */
    private String getMethodName() {
        // ste[0] is this method, so ste[1] is its caller, and error texts start with that name,
        // e.g. "startScan:".
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        return ste[1].getMethodName();
    }


    public void stopScan() {
        try {
            if (mIsScanning) {
                if (!isNewScan())
                {
                    mBluetoothAdapter.stopLeScan(mLEScanCallback);
                }
                // a timeout still pending would stop the next scan
                mHandler.removeCallbacksAndMessages(null);
                mIsScanning = false;
                //扫描结束
                broadcastScanList("com.lannomex.ACTION_SCAN_LISTFINISH");
                // Replaced after the finish broadcast, so each new scan starts with an empty list.
                scanList = new ArrayList<>();
            }
        } catch (Exception e) {
            BleError error = new BleError(ErrorConst.ERROR_TYPE_NOKNOW, ErrorConst.ERROR_TYPE_NOKNOW, String.format("%s:%s", getMethodName(), e.getMessage().trim()));
            this.onCallError(error);
        }
    }

    /**
     * 解译广播数据
     *
     * @param scanRecord          广播数据
     * @param inService           服务uuid
     * @param inItem              待填充数据实体
     * @param discoverableRequired 可发现
     */
    public boolean decodeDeviceAdvData(byte[] scanRecord, UUID inService, LannomexBleDeviceItem inItem, boolean discoverableRequired) {
        HashMap<Byte, byte[]> decodemap = new HashMap<Byte, byte[]>();
        try {
            if (scanRecord != null) {
                int currentPos = 0;
                int packetLenth = scanRecord.length;
                while (currentPos < packetLenth) {
                    // Each advertisement field is a length byte, a type byte and length-1 data
                    // bytes; the length counts the type byte.
                    int fieldLenth = scanRecord[currentPos] & 0xff;
                    // A zero length marks padding: nothing is read and only the increment below
                    // moves on one byte.
                    if (fieldLenth != 0) {
                        // currentPos + fieldLenth is the index of the field's last byte, so a
                        // field running past the record stops parsing and keeps what was read so
                        // far.
                        if (currentPos + fieldLenth >= packetLenth) {
                            break;
                        }
                        Byte fieldName = scanRecord[++currentPos];
                        byte[] fieldData = new byte[fieldLenth - 1];
                        System.arraycopy(scanRecord, currentPos + 1,
                                fieldData, 0, fieldLenth - 1);
                        decodemap.put(fieldName, fieldData);
                        // Trace for 02 01 06: currentPos goes from 0 to 1 at the type, to 2 here,
                        // and the increment below puts it at 3, the next length byte. A repeated
                        // type overwrites the earlier entry.
                        currentPos += fieldLenth - 1;
                    }
                    currentPos++;
                }
            }

            //获取名称

            Byte fieldname = (byte) 0x09;
            if (decodemap.containsKey(fieldname)) {
                byte[] namebyte = decodemap.get(fieldname);
                // Type 0x09 is the complete local name, decoded with the platform default charset.
                inItem.name = new String(namebyte);
            }

            /**
             * 获取128位服务UUID并比对
             */
            Byte serviceUuids = (byte) 0x07;
            // Type 0x07 is the complete list of 128-bit service UUIDs; it must equal sUuidBytes
            // exactly, so a list with a second UUID fails the length check.
            if (!decodemap.containsKey(serviceUuids)) {
                return false;
            }
            byte[] fielddata = decodemap.get(serviceUuids);
            if (!CmpByte(fielddata, sUuidBytes)) {
                return false;
            }

            /**
             * 获取锁的信息
             *
             */
            Byte lockinfo = (byte) 0xFF;
            // Type 0xFF is manufacturer data, which by the Bluetooth format starts with a
            // little-endian company ID; the early returns mean the 0x16 data below is examined
            // only when this field is present with at least four bytes.
            if (!decodemap.containsKey(lockinfo)) {
                return true;
            }
            byte[] c = decodemap.get(lockinfo);
            if (c.length < 4) {
                return true;
            }
            // 0x69, 0x07 is 1897 in little-endian order, the ID the ScanResult path asks for;
            // mdata keeps those two bytes, so type and voltage are c[2] and c[3].
            if ((c[0] == (byte) 0x69) && (c[1] == (byte) 0x07)) {
                inItem.mdata = c;
                inItem.deviceType = c[2];
                inItem.voltage = c[3];
            }

            /**
             * 获取服务的信息
             * 00000768-0000-1000-8000-00805f9b34fb
             */
            Byte sInfo = (byte) 0x16;
            // Type 0x16 is service data with a 16-bit UUID; sdata is stored with its two UUID
            // bytes in front.
            if (!decodemap.containsKey(sInfo)) {
                return true;
            }
            byte[] sdata = decodemap.get(sInfo);
            if (sdata.length < 2) {
                return true;
            }
            if ((sdata[0] == (byte) 0x68) && (sdata[1] == (byte) 0x07)) {
                inItem.sdata = sdata;
            }

            return true;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * 比较数组是否相等
     */
    public boolean CmpByte(byte[] b1, byte[] b2) {

        // Null arrays throw NullPointerException; equal lengths are compared byte by byte.
        if (b1.length != b2.length)
            return false;
        else {
            for (int loop = 0; loop < b1.length; loop++) {
                if (b1[loop] != b2[loop])
                    return false;
            }
            return true;
        }
    }
}
