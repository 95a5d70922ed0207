/*
 * Holds the GATT service, characteristic and descriptor UUIDs the devices share, a logging switch
 * that currently knows only warnings, and a blocking characteristic write with retries.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

/**
 * GATT identifiers shared by every device of the library, its characteristic write and its log call.
 */
public class GlobalBle {

    /** 设备服务，扫描时按此过滤 */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** 写特征：手机写入设备 */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** 通知特征：设备发给手机 */
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /** 通知开关描述符 */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum LogEnum {
        logw
    }

    /**
     * Only the logw level exists; any level added to the enum without a case here is silently
     * dropped.
     */
    public static void Log(LogEnum level, String tag, String msg) {
        switch (level) {
            case logw:
                Log.w(tag, msg);
                break;
        }
    }

    /**
     * Writes the characteristic. A write the platform refuses while the previous one is still
     * outstanding is tried again every 1 ms, for up to maxMs ms.
     */
    public static void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int maxMs) {
        // The write is attempted first on each pass, so maxMs = 0 still tries once, and at most
        // maxMs + 1 attempts are made. A write still refused at the end is dropped without notice.
        // The loop blocks the calling thread for up to about maxMs ms.
        for (int tries = 0; !gatt.writeCharacteristic(chr) && tries < maxMs; tries++) {
            SystemClock.sleep(1);
        }
    }
}
