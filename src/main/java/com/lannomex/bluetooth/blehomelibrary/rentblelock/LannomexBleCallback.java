package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

/**
 * Connection events pass the device item. Error, result and prompt events pass the name of the
 * call they belong to.
 */
public interface LannomexBleCallback {

    void onCallError(String callname, BleError bleErrorCode);

    void onCallConnected(LannomexBleDeviceItem deviceItem);

    void onCallDisconnected(LannomexBleDeviceItem deviceItem);

    void onCallLogined(LannomexBleDeviceItem deviceItem);

    void onCallCompleted(String callname, String jsonString);

    void onCallPrompt(String callname, BlePrompt blePrompt);

    void onConnectTimeout(LannomexBleDeviceItem deviceItem);

}
