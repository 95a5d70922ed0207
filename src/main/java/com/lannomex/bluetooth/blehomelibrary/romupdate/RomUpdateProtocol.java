/*
 * Assembles one 20-byte update frame: sync byte 0x99, two block-address bytes, a 16-byte data
 * field and a checksum byte. Command frames use address 0 and put the command and mark in the
 * first two data bytes. Data frames carry a block address and raw data. Callers write into the
 * public frameData and then call ToTargetDevice, which computes the checksum at that moment.
 */
package com.lannomex.bluetooth.blehomelibrary.romupdate;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

public class RomUpdateProtocol {

    //region 升级用的频繁命令定义 RomUpdateProtocol Command and Desc
    //LANNOMEX_COMMAND MARK 定义
    public static final byte LANNOMEX_COMMAND_ROM_MCU = (byte) 0x81;
    public static final byte LANNOMEX_COMMAND_ROM_MCU_RETURN = (byte) 0x91;
    public static final byte LANNOMEX_COMMAND_ROM_VERIFYDATA = (byte) 0x82;
    public static final byte LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN = (byte) 0x92;
    public static final byte LANNOMEX_COMMAND_ROM_EXIT = (byte) 0x83;
    public static final byte LANNOMEX_COMMAND_ROM_EXIT_RETURN = (byte) 0x93;

    public static final byte LANNOMEX_PARM_ROM_INVALID = (byte) 0xF3;            // 非法命令字
    public static final byte LANNOMEX_PARM_ROM_APPSIZE = (byte) 0xF0;            // 传输软件大小
    public static final byte LANNOMEX_PARM_ROM_SECTORVERIFY = (byte) 0xF2;        // 分段校验
    public static final byte LANNOMEX_PARM_ROM_APPVERIFY = (byte) 0xF1;        // 整体固件校验
    //endregion

    private static final String TAG = RomUpdateProtocol.class.getSimpleName();

    /*
    帧格式(20字节):
    Byte0    ：同步头
    Byte1-2  ：块地址
    Byte3-18 ：16字节数据
    Byte19   ：校验，地址与16字节数据的累加和与256取模的结果
    */

    //region non public variable region
    private byte[] blockaddress = new byte[2];             //下载目标地址位置;
    /**
     * Starts all zero from this initializer. Its contents must be final before ToTargetDevice
     * runs, since the checksum is computed only there.
     */
    public byte[] frameData = new byte[16];                    //数据域
    private byte frameSynHead = (byte) 0x99;                    //同步头
    private byte frameVerify;                                    //累加和
    //endregion


    //region 私有函数，并包内函数及公有函数 region
    //构造函数
    public RomUpdateProtocol(byte commandType, byte dataMark) {
        blockaddress[0] = 0x00;
        blockaddress[1] = 0x00;
        frameData[0] = commandType;
        frameData[1] = dataMark;
        for (int i = 2; i < 16; i++)
            frameData[i] = 0;
        frameVerify = 0;
    }

    public RomUpdateProtocol(int blockaddr) {
        int temp = SecurityEncode.palm_swap32(blockaddr);
        // Keeps only the first two of the four bytes that int2Byte produces after palm_swap32.
        byte[] byteblock = SecurityEncode.int2Byte(temp);
        blockaddress[0] = byteblock[0];
        blockaddress[1] = byteblock[1];
        for (int i = 2; i < 16; i++)
            frameData[i] = 0;
        frameVerify = 0;
    }

    /**
     * 帧校验数据处理
     * 计算校验时:包含2字节块地址和16字节数据
     */
    public byte CheckSum() {
        int tempValue = 0;
        tempValue += blockaddress[0] & 0xFF;
        tempValue += blockaddress[1] & 0xFF;
        for (int i = 0; i < 16; i++) {
            // Data bytes are added as signed values while the address bytes are masked, but the
            // low eight bits come out the same. Address 0x00 0x10 with data byte 0x81 gives 16 -
            // 127 = -111, which masks to 0x91, the same as 0x10 + 0x81.
            tempValue += frameData[i];
        }
        return (byte) ((tempValue & 0xFF));
    }

    /**
     * 输出
     */
    public byte[] ToTargetDevice() {
        byte[] returnData = new byte[20];
        // Stores the checksum so frameVerify matches the bytes at the time of output.
        this.frameVerify = this.CheckSum();
        try {
            returnData[0] = this.frameSynHead;
            returnData[1] = blockaddress[0];
            returnData[2] = blockaddress[1];

            for (int i = 3; i < 19; i++) {
                returnData[i] = frameData[i - 3];
            }
            returnData[19] = frameVerify;
        } catch (Exception ex) {
            returnData = null;
        }
        return returnData;
    }
}
