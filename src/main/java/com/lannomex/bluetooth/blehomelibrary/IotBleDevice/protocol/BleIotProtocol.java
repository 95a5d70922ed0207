/*
 * Builds and parses one Bluetooth frame laid out as head, length, two random bytes, frame number,
 * 4-byte apartKey, 6-byte iotId, content, checksum and end. The DeviceFrame constructors fill the
 * fields from ids and, when asked, encrypt the content with a key built from apartKey, iotId and
 * random. OutputData lays the fields out and appends getSumVerify; BuildData splits received bytes
 * back into fields. Both OutputData and getSumVerify size their arrays from frameLength, which
 * must equal content length plus 17.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.BleIotDevice;

import java.security.SecureRandom;

/**
 * Protocol端与设备端定义协议，专用于蓝牙
 */

public class BleIotProtocol implements FrameProvider {
    private static final String TAG = BleIotDevice.class.getSimpleName();
    /**
     * Not part of the frame: neither OutputData nor BuildData reads or writes it.
     */
    private long orderid;
    private byte head_data = ConstantValue.HEAD_DATA; // 起始标识
    private byte frameLength; // 数据帧长度
    private byte frameNo; // 帧编号
    private byte[] random; // 随机数据
    private byte[] apartKey; // 门锁编号
    private byte[] iotId; // 设备ID
    private byte[] content; // 信息域
    private byte verify; // 校验和
    private byte end_data = ConstantValue.END_DATA; // 结束标识

    public byte[] receiveBytes;

    /**
     * Protocol值域构建
     */
    public BleIotProtocol() {

    }

    /**
     * Protocol值域构建
     */
    public BleIotProtocol(byte[] datas) {
        BuildData(datas, 0, datas.length);
    }

    /**
     * Protocol值域构建及加解密
     */
    public BleIotProtocol(DeviceFrame deviceFrame, String iottag, byte buildkey, byte floorkey, int storekey) {
        random = new byte[2];
        // iottag must be a decimal number, or Long.valueOf throws NumberFormatException.
        long iottagvalue = Long.valueOf(iottag);
        byte[] srciotid = BitConverter.long2Byte(iottagvalue);
        this.iotId = new byte[6];
        this.iotId[0] = buildkey; // 楼栋号
        this.iotId[1] = floorkey; // 楼层号
        // iotId becomes buildkey, floorkey, then bytes 4 to 7 of the converted tag, six bytes in
        // all.
        System.arraycopy(srciotid, 4, this.iotId, 2, 4);
        this.apartKey = new byte[4];
        // Only the first four bytes of the converted, swapped store key are kept.
        byte[] localapartKey = BitConverter.int2Byte(BitConverter.palm_swap(storekey));
        System.arraycopy(localapartKey, 0, this.apartKey, 0, 4);
        this.content = deviceFrame.OutputData();
        // random stays all zero and content is plain DeviceFrame output; the length byte holds
        // content length plus 17, kept to 8 bits.
        this.frameLength = (byte) ((this.content.length + 17) & 0xff);
    }

    /**
     * 组包并加密
     */
    public byte[] BleEncrypt(DeviceFrame deviceFrame, byte[] apartKey, byte[] iotId, byte[] random) {
        // 0-3: 分户门锁编号
        // 4-9: 设备物联编号：楼栋号 + 楼层号 + iottag
        // 10-11: 随机数
        // 12-15: 保留
        byte[] srckey = new byte[2 * 8];
        // The last four key bytes are the constant 0xa5, so the rest of the key (apartKey, iotId,
        // random) is carried in the frame header itself.
        byte[] extend = new byte[]{(byte) 0xa5, (byte) 0xa5, (byte) 0xa5, (byte) 0xa5};
        System.arraycopy(apartKey, 0, srckey, 0, 4);
        System.arraycopy(iotId, 0, srckey, 4, 6);
        System.arraycopy(random, 0, srckey, 10, 2);
        System.arraycopy(extend, 0, srckey, 12, 4);
        byte[] dataBytes = deviceFrame.OutputData();
        // Rounds up to a multiple of 8 with zero padding: 13 bytes become 16, 16 stay 16, and an
        // empty frame stays 0.
        int dataBytesLength = (dataBytes.length / 8) * 8 + ((dataBytes.length % 8 == 0) ? 0 : 8);
        byte[] src = new byte[dataBytesLength];
        System.arraycopy(dataBytes, 0, src, 0, dataBytes.length);
        Log.w(TAG, "lannomex iotble write encrypt src=" + SecurityEncode.byteToString(src));
        // 加密
        byte[] desDates = BleIotDevice.BleEncryptData(src, srckey);
        Log.w(TAG, "lannomex iotble write encrypt value=" + SecurityEncode.byteToString(desDates));
        return desDates;
    }

    /**
     * Protocol值域构建及加解密
     */
    public BleIotProtocol(DeviceFrame deviceFrame, String iottag, byte buildkey, byte floorkey, int storekey, boolean isEncrypt) {
        this.random = new byte[2];
        // isEncrypt takes two SecureRandom bytes, otherwise zeros; the local variable shadows the
        // field, so this.random is the one filled.
        if (isEncrypt) {
            SecureRandom random = new SecureRandom();
            random.nextBytes(this.random);
        } else {
            this.random[0] = (byte) 0;
            this.random[1] = (byte) 0;
        }
        long iottagvalue = Long.valueOf(iottag);
        byte[] srciotid = BitConverter.long2Byte(iottagvalue);
        this.iotId = new byte[6];
        this.iotId[0] = buildkey; // 楼栋号
        this.iotId[1] = floorkey; // 楼层号
        System.arraycopy(srciotid, 4, this.iotId, 2, 4);
        this.apartKey = new byte[4];
        byte[] localapartKey = BitConverter.int2Byte(BitConverter.palm_swap(storekey));
        System.arraycopy(localapartKey, 0, this.apartKey, 0, 4);
        // Runs after random, iotId and apartKey are set because BleEncrypt builds its key from all
        // three.
        if (isEncrypt)
            this.content = BleEncrypt(deviceFrame, this.apartKey, this.iotId, this.random);
        else
            this.content = deviceFrame.OutputData();
        this.frameLength = (byte) ((this.content.length + 17) & 0xff);
    }

    public long getOrderid() {
        return this.orderid;
    }

    public void setOrderid(long orderid) {
        this.orderid = orderid;
    }

    public byte getHead_data() {
        return head_data;
    }

    public void setHead_data(byte head_data) {
        this.head_data = head_data;
    }

    public byte getFrameLength() {
        return frameLength;
    }

    public void setFrameLength(byte frameLength) {
        this.frameLength = frameLength;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public byte getFrameNo() {
        return frameNo;
    }

    public void setFrameNo(byte frameNo) {
        this.frameNo = frameNo;
    }

    public byte[] getApartKey() {
        return apartKey;
    }

    public void setApartKey(byte[] apartKey) {
        this.apartKey = apartKey;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getIotId() {
        return iotId;
    }

    public void setIotId(byte[] iotId) {
        this.iotId = iotId;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getEnd_data() {
        return end_data;
    }

    public void setEnd_data(byte end_data) {
        this.end_data = end_data;
    }

    /**
     * 计算校验值
     */
    public byte getSumVerify() {
        byte resultValue = 0;
        // Rebuilds the frame layout with byte 0 zeroed and sums bytes 1 through length-2 in
        // wrapping byte arithmetic (modulo 256). The checksum slot is still zero and the end byte
        // is excluded, so the sum covers the length byte through the content. Example: one content
        // byte 0x01, other fields zero, frameLength 18 gives 18 + 1 = 0x13.
        byte[] dataValue = new byte[this.frameLength & 0xff];
        dataValue[0] = (byte) 0x00;
        dataValue[1] = this.frameLength;
        dataValue[2] = this.random[0];
        dataValue[3] = this.random[1];
        dataValue[4] = this.frameNo;
        dataValue[5] = this.apartKey[0];
        dataValue[6] = this.apartKey[1];
        dataValue[7] = this.apartKey[2];
        dataValue[8] = this.apartKey[3];
        System.arraycopy(this.iotId, 0, dataValue, 9, this.iotId.length);
        System.arraycopy(this.content, 0, dataValue, 15, this.content.length);
        for (int i = 1; i < dataValue.length - 1; i++) {
            resultValue = (byte) (dataValue[i] + resultValue);
        }
        return (byte) (resultValue & 0xff);
    }

    @Override
    public String toString() {
        byte[] values = this.OutputData();
        return SecurityEncode.byteToString(values);
    }


    //Protocol取出信息域DeviceFrame
    public DeviceFrame getDeviceFrame() {
        // Parses content as stored; for frames built with isEncrypt that is the encrypted bytes.
        DeviceFrame result = new DeviceFrame();
        result.BuildData(this.content, 0, this.content.length);
        return result;
    }

    /**
     * 设置原始数据
     */
    @Override
    public void BuildData(byte[] readBuffer, int offset, int lenth) {
        if (readBuffer == null || offset < 0 || lenth < 0 || offset > readBuffer.length - lenth)
            throw new IllegalArgumentException("invalid frame buffer range");
        // The 2 added bytes count head and length. lenth 14 to 253 keeps frameLen = lenth + 2;
        // larger values wrap through the mask. frameLength also counts the end byte, as in a
        // built frame.
        int frameLen = (lenth + 2) & 0xff;
        // frameLen 16 is the minimum, an empty content; the second test keeps every read below
        // inside framData when the length has wrapped.
        if (frameLen < 16 || frameLen - 2 > lenth)
            throw new IllegalArgumentException("invalid frame length: " + lenth);
        // Input starts at the random field, with no head, length or end byte, and ends with the
        // checksum. Example: lenth 16 gives frameLen 18, content framData[13..14], checksum
        // framData[15], frameLength 19.
        byte[] framData = new byte[lenth];
        System.arraycopy(readBuffer, offset, framData, 0, lenth);
        this.frameLength = (byte) (frameLen + 1);
        this.random = new byte[2];
        System.arraycopy(framData, 0, this.random, 0, 2);
        this.frameNo = framData[2]; // 帧编号
        this.apartKey = new byte[4]; // 分户门锁唯一key
        System.arraycopy(framData, 3, this.apartKey, 0, 4);
        this.iotId = new byte[6]; // 设备ID
        System.arraycopy(framData, 7, this.iotId, 0, 6);
        // 信息域
        this.content = new byte[frameLen - 16];
        System.arraycopy(framData, 13, this.content, 0, frameLen - 16);
        this.verify = framData[(frameLen + 13 - 16)]; // 校验和
    }

    /**
     * 组装字节流
     */
    @Override
    public byte[] OutputData() {
        // Covers frames built with the no-arg constructor and setters, where frameLength starts at
        // 0.
        if (this.frameLength == 0)
            this.frameLength = (byte) (this.content.length + 17);
        // Example: 3 content bytes give a 20-byte array with the checksum at index 18 and the end
        // at 19.
        byte[] dataValue = new byte[this.frameLength & 0xff];
        dataValue[0] = this.head_data;
        dataValue[1] = this.frameLength;
        dataValue[2] = this.random[0];
        dataValue[3] = this.random[1];
        dataValue[4] = this.frameNo;
        dataValue[5] = this.apartKey[0];
        dataValue[6] = this.apartKey[1];
        dataValue[7] = this.apartKey[2];
        dataValue[8] = this.apartKey[3];
        System.arraycopy(this.iotId, 0, dataValue, 9, this.iotId.length);
        System.arraycopy(this.content, 0, dataValue, 15, this.content.length);
        // The checksum is recomputed here, so a verify value read by BuildData is not reused.
        dataValue[(this.content.length + 15)] = this.getSumVerify(); // 校验和
        dataValue[(this.content.length + 15 + 1)] = this.end_data; // 尾位
        return dataValue;
    }
}
