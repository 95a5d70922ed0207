/*
 * Listener that LannomexBleScan calls with errors, each updated device list and a scan timeout.
 */
package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import com.lannomex.bluetooth.blehomelibrary.BleError;

import java.util.ArrayList;

/**
 * 类描述：BLE扫描监听接口
 */
public interface LannomexBleScanCallback {
    void onCallError(BleError bleError);
    void onScanList(ArrayList<LannomexBleDeviceItem> devlist);
    void onScanTimeout();
}
