/*
 * Builds a write-command frame for the card machine whose data area holds the given bytes; the
 * frame's ToTargetDevice then gives the 20 bytes to send. More than 16 bytes overflows the data
 * area, which is logged and yields null.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

import android.util.Log;

public class BleCardMachineOperate {
    private static final String TAG = "BleCardMachineOperate";

    public static BleCardMachineProtocol SendCommandSetWifiApart(byte[] apartno) {

        BleCardMachineProtocol sendData = null;


        try {
            // write frame, apart mark 1 as on the wifi box
            sendData = new BleCardMachineProtocol(BleCardMachineProtocol.BCM_COMMAND_WRITE, (byte) 0x01, (byte) apartno.length);
            System.arraycopy(apartno, 0, sendData.frameData, 0,
                    apartno.length);

        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
            sendData = null;
        }
        return sendData;
    }


}
