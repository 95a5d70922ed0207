/*
 * Declares connecting to a scanned device and opening the door, each returning an int status.
 */
package com.lannomex.bluetooth.blehomelibrary;

public interface BleDeviceOperate  {

    int BleConnecct(BleDeviceItem deviceItem);//连接设备
    int BleOpenDoor();
    
}
