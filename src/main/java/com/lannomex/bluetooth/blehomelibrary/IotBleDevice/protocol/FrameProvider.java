/*
 * Contract for a frame parsed from a buffer slice and encoded back to bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

public interface FrameProvider {
    void BuildData(byte[] readBuffer, int start, int length);

    byte[] OutputData();
}
