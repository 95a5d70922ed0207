/*
 * Builds the serialized 20-byte frames of the ROM update exchange: a start frame with the file
 * size, data frames carrying 16 bytes at a block address, a section check and a whole-file check.
 * Each method fills a RomUpdateProtocol and returns the bytes from ToTargetDevice, or returns null
 * after logging if anything throws. Integer values go through SecurityEncode.palm_swap32 and then
 * int2Byte before being copied in.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

public class RomProtocolOperate {
    private static final String TAG = RomProtocolOperate.class.getSimpleName();

    public static byte[] SendCommandRomUpdateStart(int filesize)
    {
        byte[] returnByteArray;
        try {
            byte[] filesizebyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(filesize));
            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE);
            // Payload bytes 0 and 1 already hold the ROM_MCU command and the APPSIZE mark, so the
            // four converted size bytes go at positions 2 to 5.
            System.arraycopy(filesizebyte, 0, sendData.frameData, 2, 4);
            returnByteArray = sendData.ToTargetDevice();
        }
        catch(Exception ex)
        {
            returnByteArray=null;
            Log.e(TAG,ex.getMessage());
        }
        return returnByteArray;
    }

    public static byte[] SendCommandRomUpdateData(int blockaddr,byte[] datas)
    {
        byte[] returnByteArray;
        try {
            RomUpdateProtocol sendData = new RomUpdateProtocol(blockaddr);
            // Exactly 16 bytes are taken from datas, overwriting payload bytes 0 and 1 as well. A
            // shorter array makes arraycopy throw, so the method returns null; bytes past 16 are
            // ignored.
            System.arraycopy(datas, 0, sendData.frameData, 0, 16);
            returnByteArray = sendData.ToTargetDevice();
        }
        catch(Exception ex)
        {
            returnByteArray=null;
            Log.e(TAG,ex.getMessage());
        }
        return returnByteArray;
    }

    public static byte[] SendCommandRomSectionVerify(int startblockaddr,int endblockaddr,int sumseciton)
    {
        byte[] returnByteArray;
        try {
            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_SECTORVERIFY);
            byte[] tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(startblockaddr));
            // Only the first two converted bytes of each block address fit, at payload 2-3 for the
            // start and 4-5 for the end. The section sum fills bytes 6 to 9.
            sendData.frameData[2] = tempbyte[0];
            sendData.frameData[3] = tempbyte[1];
            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(endblockaddr));
            sendData.frameData[4] = tempbyte[0];
            sendData.frameData[5] = tempbyte[1];
            tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(sumseciton));
            System.arraycopy(tempbyte, 0, sendData.frameData, 6, 4);
            returnByteArray = sendData.ToTargetDevice();
        }
        catch(Exception ex)
        {
            returnByteArray=null;
            Log.e(TAG,ex.getMessage());
        }
        return returnByteArray;
    }

    public static byte[] SendCommandRomFileVerify(int filesum)
    {
        byte[] returnByteArray;
        try {
            byte[] tempbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(filesum));
            RomUpdateProtocol sendData = new RomUpdateProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_VERIFYDATA, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPVERIFY);
            // The whole-file sum takes payload bytes 2 to 5, after the VERIFYDATA command and the
            // APPVERIFY mark.
            System.arraycopy(tempbyte, 0, sendData.frameData, 2, 4);
            returnByteArray = sendData.ToTargetDevice();
        }
        catch(Exception ex)
        {
            returnByteArray=null;
            Log.e(TAG,ex.getMessage());
        }
        return returnByteArray;
    }


}
