/*
 * Exposes the lock time encoding to the IoT device code by delegating both directions to
 * SecurityEncode, so both device families share one time format.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.Date;

/**
 * The devices' 4-byte time: seconds since 2015-01-01 00:00 (UTC+8), little-endian, as the locks use.
 */
public class CommonCall {

    public static byte[] getLannomexTimeBytes(Date dt) {
        return SecurityEncode.GetAnlcokTime(dt);
    }

    public static Date byteToLannomexDate(byte[] b) {
        return SecurityEncode.BytearrayToDate(b);
    }
}
