/*
 * Holds one card-machine frame and turns it into a fixed 20-byte packet: sync byte 0xAA, a byte
 * packing command and data mark, the length byte, 16 data bytes and a checksum over bytes 1 to 18.
 * After either constructor, callers may still fill the public frameData before calling
 * ToTargetDevice, which recomputes the checksum on each call.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

public class BleCardMachineProtocol
{

    private static  final String TAG = "BleCardMachineProtocol";

    private byte  frameSynHead = (byte) 0xAA;

    private byte framePackageCommand;

    private byte framePackageDataMark;

    private byte lengthData ;

    /**
     * Always 16 bytes: shorter data is zero-padded, and the byte-array constructor throws
     * ArrayIndexOutOfBoundsException for more.
     */
    public byte[] frameData = new byte[16];

    private byte frameVerify ;

    public static final byte BCM_COMMAND_INIT = (byte) 0x48;

    public static final byte BCM_COMMAND_READ = (byte) 0x16;//22

    public static final byte BCM_COMMAND_WRITE = (byte) 0x32;//50

    public static final byte BCM_COMMAND_BROADCAST = (byte) 0X64;//100

    //卡机单元参数
    public static final byte  BCM_PARM_HAVECARD = (byte)1;
    public static final byte  BCM_PARM_BLOCKONE = (byte)2;
    public static final byte  BCM_PARM_BLOCKTWO = (byte)3;
    public static final byte  BCM_PARM_BLOCKTHREE = (byte)4;
    public static final byte  BCM_PARM_DEVICEINFO = (byte)8;
    public static final byte  BCM_PARM_TESTDEVICE = (byte)9;
    /**
     * Instantiates a new ble card machine protocol frame with empty data.
     *
     * @param ComandType the command type
     * @param Mark the data mark
     * @param Len the data length
     */
    public BleCardMachineProtocol(byte ComandType,byte Mark,byte Len)
    {

        this.framePackageCommand = ComandType;
        this.framePackageDataMark = Mark;

        for(int i=0;i<16;i++)frameData[i]=0;
        this.frameVerify = 0;
        // Stored as given, with no check against what callers copy into frameData afterwards.
        lengthData = Len;

    }
    /**
     * Instantiates a new ble card machine protocol frame from data bytes.
     *
     * @param ComandType the command type
     * @param Mark the data mark
     * @param Data the frame data
     */
    public BleCardMachineProtocol(byte ComandType,byte Mark,byte[] Data)
    {
        this.framePackageCommand = ComandType;
        this.framePackageDataMark = Mark;
        for(int i=0;i<Data.length;i++)this.frameData[i] = Data[i];
        this.frameVerify = 0;
        lengthData = (byte)Data.length;


    }



    public byte[] ToTargetDevice()
    {
        byte[] returnData = new byte[20];
        frameVerify = CheckSum();
        try
        {

            returnData[0] = frameSynHead;
            // The int shift is cut to a byte, so only the low nibble of the command survives:
            // WRITE 0x32 shifts to 0x320, and with mark 1 the byte is 0x21. A mark above 0x0F
            // would overlap those bits.
            returnData[1] = (byte)((framePackageCommand << 4)|framePackageDataMark);
            returnData[2] = lengthData;
            for(int i=3;i<19;i++){
                returnData[i] = frameData[i-3];
            }


            returnData[19] = frameVerify;


            Log.w(TAG, "lannomex write TXchar Decpty1=" + SecurityEncode.byteToString(returnData));
        }
        catch (Exception ex)
        {
            returnData = null;
        }
        return returnData;
    }




    //用户校验码计算
    public byte CheckSum(){
        //校验内容包括：包命令、数据标记、数据、数据包大小
        int rtn=0;

        byte temp =(byte)(framePackageCommand<<4);
        rtn += (temp|framePackageDataMark)&0xff;
        rtn += lengthData;

        for(int i=0;i<16;i++){
            rtn += frameData[i];
        }

        // Bytes are added as signed ints, but the low eight bits match an unsigned sum; for
        // example header 0x21, length 2 and data 0x10, 0x20 give 0x53.
        return (byte)(rtn&0xff);

    }







}
