package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

/**
 * Connection events pass the device item. Error, result and prompt events identify the device only
 * by address.
 */
public abstract interface LannomexBleCallback {

    void onCallError(String address, BleError bleErrorCode);

    void onCallConnected(LannomexBleDeviceItem deviceItem);

    void onCallDisconnected(LannomexBleDeviceItem deviceItem);

    void onCallLogined(LannomexBleDeviceItem deviceItem);

    void onCallCompleted(String address, String jsonString);

    void onCallPrompt(String address, BlePrompt blePrompt);

    void onConnectTimeout(LannomexBleDeviceItem deviceItem);

}
