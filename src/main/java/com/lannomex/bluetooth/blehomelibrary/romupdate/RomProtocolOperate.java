/*
 * Builds the 20-byte firmware-update frames for the lock control board: a start frame with the
 * image size, 16-byte data frames addressed by block, a section checksum frame and a whole-image
 * checksum frame. Each method creates a RomUpdateProtocol and writes its integers into frameData
 * as bytes from SecurityEncode.int2Byte(palm_swap32(value)). ToTargetDevice then adds the header
 * and checksum. If an exception is thrown, the method logs it and returns null instead of a frame.
 */
package com.lannomex.bluetooth.blehomelibrary.romupdate;

import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

public class RomProtocolOperate {
    private static final String TAG = RomProtocolOperate.class.getSimpleName();

    /**
     * 锁控制板升级---接受数据
     *
     * @param filesize 固件大小
     */
    public static byte[] SendCommandRomUpdateStart(int filesize) {
        byte[] returnByteArray = null;
        try {
            //长度
            byte[] filesizebyte = null;
            filesizebyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(filesize));

            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
            // The four size bytes fill frameData[2..5], right after the command and mark bytes set
            // by the constructor.
            System.arraycopy(filesizebyte, 0, sendData.frameData, 2, 4);
            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return returnByteArray;
    }

    /**
     * 锁控制板升级---下发数据
     *
     * @param blockaddr 块地址
     * @param datas     16字节数据
     */
    public static byte[] SendCommandRomUpdateData(int blockaddr, byte[] datas) {
        byte[] returnByteArray = null;
        try {
            RomUpdateProtocol sendData = new RomUpdateProtocol(blockaddr);
            // datas must hold at least 16 bytes. A shorter array makes arraycopy throw, the
            // exception is caught, and the method returns null.
            System.arraycopy(datas, 0, sendData.frameData, 0, 16);
            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return returnByteArray;
    }

    /**
     * 锁控制板升级---分区数据校验
     *
     * @param startblockaddr 起始块地址
     * @param endblockaddr   结束块地址
     * @param sumseciton     分区累加和
     */
    public static byte[] SendCommandRomSectionVerify(int startblockaddr, int endblockaddr, int sumseciton) {
        byte[] returnByteArray = null;
        try {
            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);

            byte[] tempbyte = null;
            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(startblockaddr));
            // Only the first two bytes of each converted block address are kept, at
            // frameData[2..3] and [4..5]. The four checksum bytes follow at [6..9].
            sendData.frameData[2] = tempbyte[0];
            sendData.frameData[3] = tempbyte[1];

            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(endblockaddr));
            sendData.frameData[4] = tempbyte[0];
            sendData.frameData[5] = tempbyte[1];


            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(sumseciton));
            System.arraycopy(tempbyte, 0, sendData.frameData, 6, 4);
            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return returnByteArray;
    }

    /**
     * 锁控制板升级---集合校验
     *
     * @param filesum 固件累加和
     */
    public static byte[] SendCommandRomFileVerify(int filesum) {
        byte[] returnByteArray = null;
        try {
            byte[] tempbyte = null;
            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(filesum));
            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);

            System.arraycopy(tempbyte, 0, sendData.frameData, 2, 4);
            returnByteArray = sendData.ToTargetDevice();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return returnByteArray;
    }
}
