/*
 * Encodes and parses one device frame laid out as a head byte, a command byte, one length byte,
 * that many data bytes, a checksum byte and an end byte. A frame is filled either by the
 * two-argument constructor for sending or by BuildData from a received buffer. OutputData writes
 * the fields back out in the same order. It does not reuse a stored checksum: it recomputes one
 * through getSumVerify, which adds the command, length and data bytes modulo 256. The class itself
 * never reads its public byte constants.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

public class DeviceFrame implements FrameProvider {
    /*
     * 帧头
     * 命令码
     * 数据长度
     * 数据区   n byte
     * 校验码
     * 帧尾
     */

    private byte framehead;  //帧头
    private byte frameend;  //帧尾
    /**
     * Holds the checksum read by BuildData; OutputData ignores it and writes a freshly computed
     * value.
     */
    private byte sumverify; //校验码
    private byte command; //命令码
    private byte paramlen; //数据长度
    private byte[] param; //数据内容

    /**
     * Fixed bytes around the data (head, command, length, checksum, end), so a frame is paramlen +
     * 5 bytes long.
     */
    private final static int HEADENDLEN = 5;

    //region public const region
    public final static byte NBIOT_NULL = (byte) 0x00;
    /**
     * Command codes. Byte values repeat across the groups below, for example 0x0A is both
     * NBIOT_SMSIN_TIME and NBIOT_ADD, and 0x16 is both NBIOT_OPENDOOR_RETURN and
     * NBIOT_SUITES_CARDINFO, so a byte alone does not pick out one constant.
     */
    public final static byte NBIOT_CHECKIN = (byte) 0x01;
    public final static byte NBIOT_CHECKOUT = (byte) 0x02;
    public final static byte NBIOT_RELET = (byte) 0x03;
    public final static byte NBIOT_SEARCH = (byte) 0x04;

    public final static byte NBIOT_EDIT = (byte) 0x05;
    public final static byte NBIOT_OPENDOOR = (byte) 0x06;
    public final static byte NBIOT_FREEZE = (byte) 0x07;
    public final static byte NBIOT_UNFREEZE = (byte) 0x08;
    public final static byte NBIOT_NOTIFICATION = (byte) 0x09;

    public final static byte NBIOT_SMSIN_TIME = (byte) 0x0A;

    public final static byte NBIOT_DELETE = (byte) 0x0B;
    public final static byte NBIOT_BLE_BROADCAS_TYPE = (byte) 0x0D;

    //1. 和服务器建立连接成功后,发送此命令,下发字段里面携带UTC时间
    public final static byte NBIOT_DATA_HEART = (byte) 0x00;
    //1./锁发送心跳包,携带服务器下发的UTC时间
    public final static byte NBIOT_DATA_TIME = (byte) 0x01;

    //2./锁发送心跳包,携带板卡中心ID
    public final static byte NBIOT_DATA_LOCKID = (byte) 0x02;

    //3./锁发送心跳数据,携带锁标记---该信息是在出厂的时候录入的,需要手动输入
    public final static byte NBIOT_DATA_LOCKTAG = (byte) 0x03;

    // 4.锁发送心跳请求的时候，上报wifi列表以及对应的rssi信息
    public final static byte NBIOT_DATA_WIFIINFO = (byte) 0x04;

    // 发送Admin命令
    public final static byte NBIOT_ADMINPWD = (byte) 0x23;

    // 修改IP+PORT
    public final static byte NBIOT_ADD = (byte) 0x0A;


    //4. 开门命令(远程开门)
    public final static byte NBIOT_OPENDOOR_RETURN = (byte) 0x16;

    //6. 修改用户信息(无论新增和修改都是这个命令) --便于返回结果直接返回长度即可
    public final static byte NBIOT_EDIT_RETURN = (byte) 0x15;

    //7. 用户查询请求(查询用户是否存在),如果存在,返回校验结果,不存在,返回0字节
    public final static byte NBIOT_SEARCH_RETURN = (byte) 0x14;

    //8. 用户注销请求,返回长度即可
    public final static byte NBIOT_RELET_RETURN = (byte) 0x13;

    //9. 锁主动退房,服务器返回
    public final static byte NBIOT_CHECKOUT_RETURN = (byte) 0x12;

    //10. 锁主动申请入住,服务器返回
    public final static byte NBIOT_CHECKIN_RETURN = (byte) 0x11;

    //时间服务器 11: 更换房客卡开始时间
    public final static byte NBIOT_GUESTCARD_STOPTIME = (byte) 0x06;

    //时间服务器 12: 更换楼层卡开始时间
    public final static byte NBIOT_FLOORCARD_STOPTIME = (byte) 0x08;

    //时间服务器 13: 更换总卡开始时间
    public final static byte NBIOT_TOTALCARD_STOPTIME = (byte) 0x09;

    //时间服务器 14: 无卡开门开始时间
    public final static byte NBIOT_BUILDCARD_STOPTIME = (byte) 0x07;

    // 上报日志起始结束区段消息命令字
    public final static byte NBIOT_LOGSECTION = (byte) 0x31;

    //15: 未开门日志--01
    public final static byte NBIOT_DOORLOG = (byte) 0x30;

    //16: 用电日志
    public final static byte NBIOT_ELELOG = (byte) 0x33;

    // 17. IOT服务器IP+端口
    public final static byte NBIOT_IOT_IPPORT = 0X0B;

    //18: 服务器更新锁上面固件信息
    public final static byte NBIOT_ROMVER = (byte) 0x51;

    //19: 锁向服务器上报当前实际的固件版本号信息
    public final static byte NBIOT_MODELINFO = (byte) 0x52;

    //20:  开门信息
    //开门卡 ---第一位卡片标记+第2-21字节卡片序号
    public final static byte NBIOT_USERCARDNO = (byte) 0x20;

    // 开门指纹
    public final static byte NBIOT_USERFINGER = (byte) 0x21;

    // 开门密码
    public final static byte NBIOT_USERPWD = (byte) 0x22;

    // 房客手机APP下载的开门密钥
    public final static byte NBIOT_SUITES_LOCKKEY = 0x15;

    //20: 服务器命令P2P SUITES的锁应用方案供用户使用
    public final static byte NBIOT_SUITES_CARDINFO = 0X16;

    //NBIOT Lock freeze and unfreeze command return
    public final static byte NBIOT_FREEZE_RETURN = 0x17;
    public final static byte NBIOT_UNFREEZE_RETURN = 0X18;
//    endregion

    //region function region

    public DeviceFrame() {

    }

    public DeviceFrame(byte command, byte[] params) {
        this.framehead = ConstantValue.DEVICEHEAD_DATA;
        this.frameend = ConstantValue.DEVICEEND_DATA;
        this.command = command;
        this.param = params;
        // The length is kept in one byte cast from params.length, so params must not be null; head
        // and end come from ConstantValue.
        this.paramlen = (byte) params.length;
    }


    @Override
    public void BuildData(byte[] readBuffer, int offset, int length) {
        // Rejects frames shorter than the five fixed bytes and slices running past readBuffer;
        // comparing offset with readBuffer.length - length avoids computing offset + length.
        if (length < HEADENDLEN || offset < 0 || offset > readBuffer.length - length)
            throw new IllegalArgumentException("invalid frame length: " + length);
        byte[] framData = new byte[length];
        System.arraycopy(readBuffer, offset, framData, 0, length);
        this.framehead = framData[0];
        this.frameend = framData[length - 1];
        // The checksum and end are taken from the last two bytes whatever paramlen says, so any
        // bytes between the data and the checksum are skipped. For example, length 8 with paramlen
        // 2 reads data from 3-4, skips 5, takes the checksum from 6 and the end from 7.
        this.sumverify = framData[length - 2];
        this.command = framData[1];
        this.paramlen = framData[2];
        // A signed length byte of 0x80 or more is negative and rejected, as is any length that
        // would run into the checksum.
        if (this.paramlen < 0 || this.paramlen > length - HEADENDLEN)
            throw new IllegalArgumentException("invalid frame data length: " + this.paramlen);
        this.param = new byte[this.paramlen];
        System.arraycopy(framData, 3, this.param, 0, this.paramlen);
    }

    @Override
    public byte[] OutputData() {
        // Sizes the frame by the paramlen field, not param.length, so param must be non-null and
        // hold at least paramlen bytes. A frame from the no-argument constructor has a null param
        // until BuildData or setParam runs.
        byte[] outBytes = new byte[this.paramlen + HEADENDLEN];
        outBytes[0] = this.framehead;
        outBytes[1] = this.command;
        outBytes[2] = this.paramlen;
        System.arraycopy(param, 0, outBytes, 3, this.paramlen);
        outBytes[3 + this.paramlen] = this.getSumVerify();
        outBytes[3 + this.paramlen + 1] = this.frameend;
        return outBytes;
    }

    /*
        region 计算校验记录
        校验码计算的数据从【命令】到【数据】结束为止
     */
    public byte getSumVerify() {
        byte resultValue = 0;
        // Builds the same layout as OutputData with the head and the last two bytes left zero. It
        // then sums only indices 1 to length-3, which are the command, length and data bytes.
        byte[] outBytes = new byte[this.paramlen + HEADENDLEN];
        outBytes[0] = 0x00;
        outBytes[1] = this.command;
        outBytes[2] = this.paramlen;
        System.arraycopy(param, 0, outBytes, 3, this.paramlen);
        for (int i = 1; i < outBytes.length - 2; i++)
            resultValue = (byte) (resultValue + outBytes[i]);
        return (byte) (resultValue & 0xff);
    }

    @Override
    public String toString() {


        // Renders the complete output frame, with a freshly computed checksum, through
        // SecurityEncode.byteToString.
        byte[] outBytes = this.OutputData();
        return SecurityEncode.byteToString(outBytes);
    }

    //endregion

    //region variable set/get

    public byte getCommand() {
        return this.command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte getParamlen() {
        return paramlen;
    }

    /**
     * paramlen and param are set independently, while OutputData and getSumVerify copy paramlen
     * bytes from param, so change both together.
     */
    public void setParamlen(byte paramlen) {
        this.paramlen = paramlen;
    }

    public byte[] getParam() {
        return param;
    }

    public void setParam(byte[] param) {
        this.param = param;
    }

//    endregion
}
