/*
 * Plain holder pairing a lock's int key with a stop Date.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice;

import java.util.Date;

/**
 * 分户门锁管理数据
 */
public class SuitesData {

    public int lockkey; // 门锁唯一编号

    public Date stoptime; // 暂停更新时间
}
