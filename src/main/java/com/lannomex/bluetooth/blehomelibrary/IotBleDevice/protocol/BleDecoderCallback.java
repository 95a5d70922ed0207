/*
 * Single-method listener receiving a BleIotProtocol frame through onDecoderActive.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

/**
 * 蓝牙接收的解码回调接口类
 */

public interface BleDecoderCallback {
    public void onDecoderActive(BleIotProtocol protocol);
}
