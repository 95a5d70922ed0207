/*
 * Builds the outgoing command packets for an IoT lock. Each static method packs a parameter byte
 * array, wraps it in a DeviceFrame under a command code, and passes that frame to a BleIotProtocol
 * along with the tag and the building, floor and store keys; the method returns that protocol.
 * Every payload except the heartbeat starts with authNo in bytes 0-3. Check-in, check-out and
 * open-door payloads then carry an 11-byte user name, while query, edit and ROM-update payloads
 * put a sub-code in byte 4 and any value after it. Every builder except Heartbeat catches all
 * exceptions and returns null, so callers must check the result. No state is kept between calls.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import com.lannomex.bluetooth.blehomelibrary.BaseData.RomUpdateProtocol;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.Date;

/**
 * 设备-iot-向设备通讯-> 传送的字符为： HEAD(HEX16:7a) + 长度(hex16) + 随机数（hex16） +Iot帧号（hex8） +
 * 设备tag（默认是:ffffffff） + 内容（设备帧） +校验和（从长度开始到校验前一个之间的字节相加16bit） + END（HEX16:A7）
 *
 */
public class BleIotSendCommand {

    /**
     * 心跳包发送函数
     *
     * @return
     */
    static public BleIotProtocol Heartbeat() {
        // Heartbeat payload is 5 bytes: byte 0 is 1 and bytes 1-4 hold the current time.
        // getLannomexTimeBytes must return at least 4 bytes.
        byte[] param = new byte[1 + 4];
        param[0] = 1;
        System.arraycopy(CommonCall.getLannomexTimeBytes(new Date()), 0, param, 1, 4);
        DeviceFrame deviceFrame = new DeviceFrame((byte) 9, param);

        // Unlike the other builders, the heartbeat fills the header itself: a zeroed 2-byte random
        // value, frame number 1, and all-0xff apart key and IoT ID, instead of taking a tag and
        // keys.
        BleIotProtocol iotProtocol = new BleIotProtocol();
        iotProtocol.setRandom(new byte[2]);
        iotProtocol.setFrameNo((byte) 1);
        iotProtocol.setApartKey(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        iotProtocol.setIotId(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        // The content is the byte output of the finished frame, so the frame must be fully built
        // before this call.
        iotProtocol.setContent(deviceFrame.OutputData());
        return iotProtocol;
    }

    /**
     * 主动写入住户信息（密码），直接生成协议包
     *
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param username
     * @param dt1
     * @param dt2
     * @param lockPwd
     * @param pwdpos
     *            COMMON=1,
     *     FixedPwd=2,   //固定密码
     *     ManualPwd=3,  //强制密码
     *     RandomPwd=16, //动态密码
     * @return
     */
    static public BleIotProtocol checkinPwd(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
                                            String username, Date dt1, Date dt2, String lockPwd, Byte pwdpos) {
        // This stays null if any step below throws, for example on a null username, dt1, dt2,
        // lockPwd or pwdpos, so a null return means the packet could not be built.
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 31 bytes: authNo at 0-3, name at 4-14, dt1 at 15-18, dt2 at 19-22, a
            // type byte at 23, pwdpos at 24 and the password at 25-30.
            byte[] param = new byte[24 + 7];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            byte[] nameBytes = username.getBytes("GB2312");
            // At most 11 name bytes are copied. A shorter name leaves the rest of bytes 4-14 zero,
            // and a longer one is cut at 11 bytes, which can split a two-byte GB2312 character.
            System.arraycopy(nameBytes, 0, param, 4, nameBytes.length < 11 ? nameBytes.length : 11);
            byte[] dt1Bytes = SecurityEncode.GetAnlcokTime(dt1);
            // The fixed offsets leave four bytes for each time value, with dt2 starting right
            // after dt1 at byte 19.
            System.arraycopy(dt1Bytes, 0, param, 15, dt1Bytes.length);
            byte[] dt2Bytes = SecurityEncode.GetAnlcokTime(dt2);
            System.arraycopy(dt2Bytes, 0, param, 19, dt2Bytes.length);

            // Byte 23 is 4 here and 3 in checkinCardData; this is what separates the two payload
            // layouts that share NBIOT_CHECKIN.
            param[23] = 4;
            // Unboxing a null pwdpos throws, which ends in a null return.
            param[24] = pwdpos;
            // 密码按倒序写入
            StringBuffer sbf = new StringBuffer(lockPwd);
            String pwd = new String(sbf.reverse());
            // getBytes() uses the platform default charset. Only bytes 25-30 remain, so a password
            // longer than 6 bytes makes the copy throw and the method return null. For example,
            // "123456" is stored as the bytes of "654321".
            byte[] pwdBytes = pwd.getBytes();
            System.arraycopy(pwdBytes, 0, param, 25, pwdBytes.length);

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_CHECKIN, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 主动更新住户信息（卡号），直接生成协议包
     *
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param username
     * @param dt1
     * @param dt2
     * @param cardno
     * @return
     */
    static public BleIotProtocol checkinCardData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
                                                 String username, Date dt1, Date dt2, byte[] cardno) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 32 bytes, laid out like checkinPwd up to byte 23, then up to 8 card
            // bytes from byte 24. A shorter cardno leaves the tail zero; a longer or null one
            // throws and null is returned.
            byte[] param = new byte[24 + 8];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            byte[] nameBytes = username.getBytes("GB2312");
            System.arraycopy(nameBytes, 0, param, 4, nameBytes.length < 11 ? nameBytes.length : 11);
            byte[] dt1Bytes = SecurityEncode.GetAnlcokTime(dt1);
            System.arraycopy(dt1Bytes, 0, param, 15, dt1Bytes.length);
            byte[] dt2Bytes = SecurityEncode.GetAnlcokTime(dt2);
            System.arraycopy(dt2Bytes, 0, param, 19, dt2Bytes.length);
            // Type byte 3 selects the card layout under the same NBIOT_CHECKIN command.
            param[23] = 3;
            System.arraycopy(cardno, 0, param, 24, cardno.length);
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_CHECKIN, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 退房（清除住户信息），直接生成协议包
     *
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param username
     * @return
     */
    static public BleIotProtocol checkoutData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
                                              String username) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 15 bytes: authNo, then the name truncated or zero-padded to 11 bytes,
            // with no dates or credentials.
            byte[] param = new byte[11 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            byte[] nameBytes = username.getBytes("GB2312");
            System.arraycopy(nameBytes, 0, param, 4, nameBytes.length < 11 ? nameBytes.length : 11);
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_CHECKOUT, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * app 主动请求开门（不带有效时间），直接生成协议包
     *
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param username
     * @param isEncrypt 0x80
     *
     * @return
     */
    static public BleIotProtocol openDoorData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
            String username, boolean isEncrypt) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 19 bytes, the same size as the expiring variant, but bytes 15-18 stay
            // zero instead of holding an expiry time.
            byte[] param = new byte[19];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            byte[] nameBytes = username.getBytes("GB2312");
            System.arraycopy(nameBytes, 0, param, 4, nameBytes.length < 11 ? nameBytes.length : 11);
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_OPENDOOR, param);
            // isEncrypt goes to the six-argument constructor, which only the two open-door
            // builders use.
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey,isEncrypt);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * app 主动请求开门（带有效时间），直接生成协议包
     *
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param username
     * @param expire
     *            无效时间点
     * @param isEncrypt  加密 0x80
     *
     * @return
     */
    static public BleIotProtocol openDoorData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
            String username, Date expire, boolean isEncrypt) {
        BleIotProtocol iotProtocol = null;
        try {
            // The size works out as 23 - 4 = 19 bytes: authNo at 0-3, name at 4-14, expiry at
            // 15-18.
            byte[] param = new byte[23 - 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            byte[] nameBytes = username.getBytes("GB2312");
            System.arraycopy(nameBytes, 0, param, 4, nameBytes.length < 11 ? nameBytes.length : 11);
            // Exactly four bytes of the encoded expiry are copied; a shorter encoding or a null
            // date throws, and the method returns null.
            System.arraycopy(SecurityEncode.GetAnlcokTime(expire), 0, param, 15, 4);

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_OPENDOOR, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey,isEncrypt);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 读取nb模块信息
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @return
     */
    static public BleIotProtocol getNbmodelData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 5 bytes: authNo, then the query sub-code in byte 4. The same pattern
            // serves the other NBIOT_SEARCH builders except getLockLog, which appends a start
            // position.
            byte[] param = new byte[1 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_MODELINFO;

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_SEARCH, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }




    /**
     * MCU Rom版本
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @return
     */
    static public BleIotProtocol getMcuRomVerData(int storekey, String iottag, int authNo, byte buidkey, byte floorkey) {
        BleIotProtocol iotProtocol = null;
        try {
            byte[] param = new byte[1 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_ROMVER;
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_SEARCH, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 新写入iotTAG
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param newiottag
     * @return
     */
    static public BleIotProtocol writeLockTAG(int storekey, String iottag, int authNo, byte buidkey, byte floorkey, int newiottag) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 9 bytes: authNo, the sub-code at 4 and the new tag at 5-8.
            byte[] param = new byte[5 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_DATA_LOCKTAG;

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);
            // The new tag is an int encoded to four bytes, while the tag that addresses this
            // packet is the iottag string.
            byte[] tagByte = BitConverter.int2Byte(newiottag);
            System.arraycopy(tagByte, 0, param, 5, 4);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 广播模式设置
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param btype 广播类型
     * @param bvalue 广播值
     * @return
     */
    static public BleIotProtocol writeBleBroadcast(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
            byte btype, byte bvalue) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 7 bytes: authNo, the sub-code, the broadcast type at 5 and its value
            // at 6.
            byte[] param = new byte[3 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_BLE_BROADCAS_TYPE;
            param[5] = btype;
            param[6] = bvalue;
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 写入建筑关联的锁号，每个锁号占2字节
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param lockkeys
     * @return
     */
    static public BleIotProtocol writeSuitesLockkeys(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
                                                  short[] lockkeys) {
        BleIotProtocol iotProtocol = null;
        try {
            // Each key takes two bytes after the 5-byte header; for example, 3 keys give 11 bytes,
            // with keys at 5, 7 and 9. An empty array sends only the header, and a null one
            // throws, returning null.
            byte[] param = new byte[lockkeys.length*2 + 5];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_SUITES_LOCKKEY;

            for (int i = 0; i < lockkeys.length; i++) {
                short lockkey = lockkeys[i];
                // The short widens to int, and only bytes 2-3 of int2Byte's 4-byte output are
                // copied, so 16 bits per key are sent.
                byte[] lockkeyBytes = BitConverter.int2Byte(lockkey);
                System.arraycopy(lockkeyBytes, 2, param, 5+i*2, 2);
            }

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 获取建筑关联的锁的信息
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @return
     */
    static public BleIotProtocol getSuitesInfo(int storekey, String iottag, int authNo, byte buidkey, byte floorkey) {
        BleIotProtocol iotProtocol = null;
        try {
            byte[] param = new byte[1 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = 22;
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_SEARCH, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 更新配置WIFI配置
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param ssidpwd wifi名及密码
     * @return
     */
    static public BleIotProtocol writeWifiInfo(int storekey, String iottag, int authNo, byte buidkey, byte floorkey, String ssidpwd) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload length follows the encoded string: 5 header bytes plus its GB2312 bytes.
            // The SSID and password string is sent exactly as given, with nothing added between
            // them here.
            byte[] wifyBytes = ssidpwd.getBytes("GB2312");
            byte[] param = new byte[wifyBytes.length + 5];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_DATA_WIFIINFO;
            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);

            System.arraycopy(wifyBytes, 0, param, 5, wifyBytes.length);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }


    /**
     * 写入（修改）默认的上传网关
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param ip
     * @param port
     * @return
     */
    static public BleIotProtocol writeIpPortDomain(int storekey, String iottag, int authNo, byte buidkey, byte floorkey, String ip, short port) {
        BleIotProtocol iotProtocol = null;
        try {
            byte[] ipBytes;
            byte[] param;
            // An IPv4 string is sent in binary with 0 in byte 7, and the 12-byte buffer leaves
            // bytes 8-11 for it. Anything else is treated as a domain, sent as text, with its byte
            // count in byte 7.
            if (com.lannomex.bluetooth.blehomelibrary.utils.CommonCall.isboolIp(ip)) {
                param = new byte[7 + 5];
                ipBytes = com.lannomex.bluetooth.blehomelibrary.utils.CommonCall.ipv4Address2BinaryArray(ip);
                param[7] = 0;
            } else {
                // This buffer is sized from the character count, so the GB2312 byte count must not
                // exceed it; otherwise the copy below throws and the method returns null.
                param = new byte[ip.length() + 8];
                //domain
                ipBytes = ip.getBytes("GB2312");
                param[7] = (byte)ipBytes.length;
            }

            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_IOT_IPPORT;

            // The port fills bytes 5-6 after palm_swap. Byte 7 was set above, and the address
            // follows at 8.
            byte[] portBytes = BitConverter.short2Byte(BitConverter.palm_swap(port));
            System.arraycopy(portBytes, 0, param, 5, 2);

            System.arraycopy(ipBytes, 0, param, 8, ipBytes.length);

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 初始化IOT部分的网关IP
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param lockkey
     * @param port
     * @param nbIpaddr
     * @return
     */
    static public BleIotProtocol initWriteBFL(int storekey, String iottag, int authNo, byte buidkey, byte floorkey,
            int lockkey, short port, byte[] nbIpaddr) {
        BleIotProtocol iotProtocol = null;
        try {
            // 含网关IP
            byte[] param = new byte[4+1+1+1+2+4+4+2+4];
            // The 23-byte payload holds authNo at 0-3, sub-code 2 at 4, buidkey at 5, floorkey at
            // 6, lockkey at 7-8, storekey at 9-12, the current time at 13-16, the port at 17-18
            // and the gateway IPv4 at 19-22.
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = 2;
            // buidkey and floorkey go into the payload here and are also passed to the protocol
            // constructor below.
            param[5] = buidkey;
            param[6] = floorkey;
            //lockkey
            byte[] lockkeyBytes = BitConverter.int2Byte(lockkey);
            // Only bytes 2-3 of the 4-byte int2Byte output are kept, so lockkey bits beyond those
            // two bytes are not sent.
            System.arraycopy(lockkeyBytes, 2, param, 7, 2);
            //storekey
            byte[] storekeyBytes = BitConverter.int2Byte(BitConverter.palm_swap(storekey));
            System.arraycopy(storekeyBytes, 0, param, 9, 4);
            //time
            byte[] timeBytes = CommonCall.getLannomexTimeBytes(new Date());
            System.arraycopy(timeBytes, 0, param, 13, 4);
            //port
            byte[] portBytes = BitConverter.short2Byte(BitConverter.palm_swap(port));
            System.arraycopy(portBytes, 0, param, 17, 2);

            // Nbip
            if (nbIpaddr != null && nbIpaddr.length == 4) {
                System.arraycopy(nbIpaddr, 0, param, 19, 4);
            }

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_EDIT, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);

        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 获取某位置开始的日志
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @param pos 开始
     * @return
     */
    static public BleIotProtocol getLockLog(int storekey, String iottag, int authNo, byte buidkey, byte floorkey, int pos) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 9 bytes: authNo, the sub-code and the start position at 5-8.
            byte[] param = new byte[5 + 4];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = DeviceFrame.NBIOT_DOORLOG;

            System.arraycopy(BitConverter.int2Byte(BitConverter.palm_swap(pos)), 0, param, 5, 4);

            DeviceFrame deviceFrame = new DeviceFrame(DeviceFrame.NBIOT_SEARCH, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {

        }
        return iotProtocol;
    }

    /**
     * 发送升级开始指令
     * @param storekey
     * @param iottag
     * @param authNo
     * @param buidkey
     * @param floorkey
     * @return
     */
    static public BleIotProtocol romUpdateStart(int storekey, String iottag, int authNo, byte buidkey, byte floorkey) {
        BleIotProtocol iotProtocol = null;
        try {
            // The payload is 5 bytes with no value after the sub-code, and both codes come from
            // RomUpdateProtocol rather than DeviceFrame.
            byte[] param = new byte[5];
            System.arraycopy(BitConverter.int2Byte(authNo), 0, param, 0, 4);
            param[4] = RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE;
            DeviceFrame deviceFrame = new DeviceFrame(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, param);
            iotProtocol = new BleIotProtocol(deviceFrame, iottag, buidkey, floorkey,storekey);
        } catch (Exception e) {
        }
        return iotProtocol;
    }
}
