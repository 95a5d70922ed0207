package com.lannomex.bluetooth.blehomelibrary.IotBleDevice;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

/**
 * 智能家居蓝牙设备回调接口类
 */

public interface LannomexIotBleCallback {
    /**
     * 回调连接成功
     */
    public void onCallConnected(LannomexBleDeviceItem scanResult);

    /**
     * 回调链接超时
     */
    public void onConnectTimeout(LannomexBleDeviceItem scanResult);

    /**
     * 回调连接断开
     */
    public void onCallDisconnected(LannomexBleDeviceItem scanResult);

    /**
     * 回调数据返回完成
     */
    public void onCallCompleted(String cmdName, String resultdata);

    /**
     * 回调错误
     */
    public void onCallError(String cmdName, BleError errorcode);

    /**
     * 回调返回提示
     */
    public void onCallPrompt(String cmdName, BlePrompt promptcode);
}
