/*
 * Models one ROM update frame: a two-byte block address and a 16-byte payload. When the first
 * constructor is used, the payload's first two bytes hold the command and data mark.
 * ToTargetDevice lays these out as 0x99, the address, the payload and the checksum from CheckSum,
 * 20 bytes in all.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

public class RomUpdateProtocol {
    /*
    ROM UPDATE COMMAND
     */
    public static final byte LANNOMEX_COMMAND_ROM_MCU=(byte)0x81;
    public static final byte LANNOMEX_COMMAND_ROM_VERIFYDATA=(byte)0x82;
    public static final byte LANNOMEX_COMMAND_ROM_EXIT=(byte)0x83;

    /**
     * Each reply code is its command code plus 0x10, so 0x81 becomes 0x91.
     */
    public static final byte LANNOMEX_COMMAND_ROM_MCU_RETURN=(byte)0x91;
    public static final byte LANNOMEX_COMMAND_ROM_VERIFYDATA_RETURN=(byte)0x92;
    public static final byte LANNOMEX_COMMAND_ROM_EXIT_RETURN=(byte)0x93;

    /*
    ROM UPDATE PARM
     */
    public static final byte LANNOMEX_PARM_ROM_APPSIZE=(byte)0xF0;
    public static final byte LANNOMEX_PARM_ROM_APPVERIFY=(byte)0xF1;
    public static final byte LANNOMEX_PARM_ROM_SECTORVERIFY=(byte)0xF2;
    public static final byte LANNOMEX_PARM_ROM_INVALID=(byte)0xF3;

    private static final String TAG =RomUpdateProtocol.class.getSimpleName();
    public byte[] frameData = new byte[16];
    private byte[] blockaddress = new byte[2];
    private byte frameSynHead=(byte)0x99;
    private byte  frameVerify;


    public RomUpdateProtocol(byte commandType,byte dataMark){
        blockaddress[0]=0;
        blockaddress[1]=0;
        frameData[0]=commandType;
        frameData[1]=dataMark;
        for(int i=2;i<frameData.length;i++) {
            frameData[i]=0;
        }
        frameVerify=0;
    }

    /**
     * Builds a data frame whose address is the first two bytes of
     * int2Byte(palm_swap32(blockaddr)). Payload bytes 0 and 1 are left zero for the caller to
     * overwrite.
     */
    public RomUpdateProtocol(int blockaddr){
        int temp = SecurityEncode.palm_swap32(blockaddr);
        byte[] byteblock= SecurityEncode.int2Byte(temp);
        blockaddress[0]=byteblock[0];
        blockaddress[1]=byteblock[1];
        for(int i=2;i<frameData.length;i++) {
            frameData[i]=0;
        }
        frameVerify=0;
    }

    public byte[] ToTargetDevice(){
        byte[] returnData = new byte[20];
        frameVerify=CheckSum();
        try {
            returnData[0] = frameSynHead;
            returnData[1] = blockaddress[0];
            returnData[2] = blockaddress[1];
            for (int i = 3 ; i < 19; i++){
                returnData[i] = frameData[i-3];
            }
            returnData[19] = frameVerify;
        }
        catch(Exception e){
            returnData=null;
        }
        return returnData;
    }

    /**
     * Adds both address bytes and all 16 payload bytes, then keeps the low eight bits; the 0x99
     * head is not included. Example: address 0 and payload 81 F0 followed by zeros gives 0x81 +
     * 0xF0 = 0x171, so the checksum is 0x71.
     */
    public byte CheckSum(){
        int tempValue=0;
        tempValue = 0x0ff & blockaddress[0];
        tempValue = tempValue + (0x0ff & blockaddress[1]);
        for(int i=0;i<16;i++)
        {
            tempValue =tempValue + frameData[i];
        }
        return (byte)(tempValue & 0x0ff);
    }
}
