/*
 * Models one Wi-Fi box frame: a command, a data mark, a length byte and a 16-byte payload that
 * callers fill through the public frameData array. ToTargetDevice serializes it into 20 bytes:
 * 0xAA, the command shifted into the high nibble and ORed with the mark, the length, the 16
 * payload bytes, and the checksum from CheckSum.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

public class LannomexWifiBoxProtocol {

    private static final String TAG = "LannomexWifiBoxProtocol";
    public final static byte WIFIBOX_COMMAND_WRITE =0x01;
    public final static byte WIFIBOX_COMMAND_READ =0x16;

    public final static byte WIFIBOX_PARM_APARTNO =0x01;
    public final static byte WIFIBOX_PARM_IP =0x02;
    public final static byte WIFIBOX_PARM_PORT =0x03;
    public final static byte WIFIBOX_PARM_SSID =0x04;
    public final static byte WIFIBOX_PARM_SSIDPASS =0x05;
    public final static byte WIFIBOX_PARM_SSIDTYPE =0x06;
    public final static byte WIFIBOX_PARM_STOREKEY =0x07;
    public final static byte WIFIBOX_PARM_DEVICENAME =0x08;
    public final static byte WIFIBOX_PARM_HEARTBEAT =0x09;
    public final static byte WIFIBOX_PARM_SSIDBAK=0x0a;
    public final static byte WIFIBOX_PARM_SSIDPASSBAK =0x0b;
    public final static byte WIFIBOX_PARM_SSIDTYPEBAK=0x0c;
    public final static byte WIFIBOX_PARM_BOXRESTART=0x0F;

    /**
     * All 16 bytes are sent and summed whatever lengthData says, so any stale bytes past the
     * length still reach the device.
     */
    public byte[] frameData = new byte[16];
    private byte frameSynHead=(byte)0xAA;
    private byte  framePackageCommand;
    private byte  framePackageDataMark;
    private byte  frameVerify;
    private byte  lengthData;


    public LannomexWifiBoxProtocol(byte commandType,byte dataMark,byte lenth){
        framePackageCommand=commandType;
        framePackageDataMark=dataMark;
        for(int i=0;i<frameData.length;i++) {
            frameData[i]=0;
        }
        frameVerify=0;
        lengthData=lenth;
    }

    /**
     * Copies a received payload in and takes its length. More than 16 bytes throws
     * ArrayIndexOutOfBoundsException from this constructor, and bytes past the copied length stay
     * zero.
     */
    public LannomexWifiBoxProtocol(byte commandType,byte dataMark, byte[] receiveData){
        framePackageCommand=commandType;
        framePackageDataMark=dataMark;
        for(int i=0;i<receiveData.length;i++) {
            frameData[i]=receiveData[i];
        }
        frameVerify=0;
        lengthData=(byte)receiveData.length;
    }

    public byte getFramePackageDataMark() {
        return framePackageDataMark;
    }

    public void setFramePackageDataMark(byte framePackageDataMark) {
        this.framePackageDataMark = framePackageDataMark;
    }


    public byte[] ToTargetDevice(){
        byte[] returnData = new byte[20];
        frameVerify=CheckSum();
        try {
            returnData[0] = frameSynHead;
            // Only the low four bits of the command survive next to the mark. WRITE 0x01 with mark
            // 0x06 gives 0x16, while READ 0x16 with mark 0x02 gives 0x162, which the byte cast
            // cuts to 0x62.
            returnData[1] = (byte)((framePackageCommand<<4) | framePackageDataMark);
            returnData[2]=lengthData;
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
     * Sums byte 1, the length and all 16 payload bytes, then keeps the low eight bits; the 0xAA
     * head is not included. Example: WRITE, mark 0x06, length 1 and payload 02 gives 0x16 + 0x01 +
     * 0x02 = 0x19.
     */
    public byte CheckSum(){
        int tempValue=0;
        tempValue = 0x0ff & ((byte)(((byte)(framePackageCommand<<4)) | framePackageDataMark));
        tempValue = tempValue + lengthData;
        for(int i=0;i<16;i++)
        {
            tempValue =tempValue + frameData[i];
        }
        return (byte)(tempValue & 0x0ff);
    }

}
