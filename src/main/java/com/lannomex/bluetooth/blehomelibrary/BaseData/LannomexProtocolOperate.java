/*
 * Builds command frames for several device families as independent static methods that share no
 * state between calls. Each method creates a LannomexProtocol from three header bytes and then
 * writes a payload into frameData at fixed offsets. The payload is taken from user ids, strings,
 * MD5 digests, byte arrays or time values. Most methods return the frame unserialized, and the
 * caller serializes it. A few serialize it themselves and return the bytes. Every time value is
 * measured from one fixed start instant through calLastedTime. It is sent either as seconds,
 * taking bytes 7, 6, 5 and 4 of long2Byte's output, or as minutes through GetTimeByte2.
 * callSumTime maps a received second count back to epoch milliseconds.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Static builders for LannomexProtocol command frames. Each sets the three constructor bytes and
 * fills frameData by offset. A failure inside the try gives null, and the byte[] variants also
 * serialize through ToTargetDevice or ToTargetHomeDevice, so callers check for null.
 */
public class LannomexProtocolOperate {
    /**
     * Log tag used by the catch blocks here. Some catches log nothing and only return null.
     */
    private static final String TAG="LannomexProtocolOperate";

    /** 开始升级 */
    public static LannomexProtocol SendCommandRomUpdateStart()
    {
        LannomexProtocol sendData=null;

        try {

            // No payload is written, so the three constructor bytes alone define this frame. If
            // the constructor throws, the assignment never happens and null is returned.
            sendData=new LannomexProtocol((byte)0x81, (byte)0xF0, (byte)1);

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    /** 获取锁版本 */
    public static LannomexProtocol SendCommandGetRomVersion()
    {
        LannomexProtocol sendData=null;

        // Read frame with no payload. The read builders here pass 0x01 as the first header byte.
        try {
            // 查询锁的版本
            sendData=new LannomexProtocol((byte)0x01, (byte)0x51 , (byte)1 );
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return sendData;

    }

    /**
     * Header-only read frame. Its second and third bytes, 0x06 and 1, match
     * SendCommandWriteLockKey and EleSendCommandSetInitKey, which use first byte 0x02 instead.
     */
    public static LannomexProtocol SendCommandGetLockKey()
    {
        LannomexProtocol sendData=null;
        try {
        // 查询门锁的密码
        sendData=new LannomexProtocol((byte)0x01, (byte)0x06 , (byte)1 );
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendData;
    }

    // 修改门锁的密码
    public static LannomexProtocol SendCommandWriteLockKey(String lockkey) {


        LannomexProtocol sendData=null;

        try {

            // 传输给锁的密码是字符串的字节，直接拷贝

            byte[] lockkeybyte=lockkey.trim().getBytes();



            // 创将数据包
            sendData=new LannomexProtocol((byte)0x02, (byte)0x06 , (byte)1 );

            // Copies lockkey.length() bytes, counted on the untrimmed string, from the trimmed
            // default-charset bytes into frameData starting at offset 0. If that count exceeds
            // either array, System.arraycopy throws and null is returned. For example, "123456"
            // copies 6 bytes to offsets 0..5.
            System.arraycopy(lockkeybyte, 0, sendData.frameData, 0, lockkey.length());



        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    /**
     * Writes exactly the first 10 bytes of lockkey to frameData[0..9], under the same header as
     * SendCommandWriteLockKey. A shorter or null array makes arraycopy throw, so the result is
     * null.
     */
    public static LannomexProtocol EleSendCommandSetInitKey(byte[] lockkey){
        LannomexProtocol sendData = null;
        try{

            sendData = new LannomexProtocol((byte)0x02, (byte)0x06, (byte)1);
            System.arraycopy(lockkey,0, sendData.frameData,0,10);

        }catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData = null;
        }

        return sendData;
    }

    /** 密钥分散 */
    public static LannomexProtocol SendCommandVerifyApart(byte[] apartkey)
    {
        LannomexProtocol sendData=null;

        try {
            // 创将数据包
            sendData=new LannomexProtocol((byte)0x09, (byte)0x63 , (byte)1);

            // Offset 0 gets the fixed marker 0xFA. Offset 1 keeps whatever the constructor left
            // there, and the key starts at offset 2, so an n-byte key fills offsets 2..n+1. A key
            // too long for frameData makes the copy throw and the method return null.
            sendData.frameData[0] = (byte)(0xFA);

            // 拷贝数据
            System.arraycopy(apartkey, 0, sendData.frameData, 2, apartkey.length);

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;


    }
	
	/** 修改密码 */
    public static LannomexProtocol SendCommandOpenPassSetForUser(byte userid, String strPass)
    {

        // The reversal runs before the try, so a null strPass throws NullPointerException to the
        // caller instead of yielding null. For example, "123456" is sent as the bytes of "654321".
        String strPassreal = new StringBuffer(strPass).reverse().toString();
        LannomexProtocol sendData=null;
        try {

            sendData=new LannomexProtocol((byte)0x02, (byte)(0x22 ), (byte)0x08);
            // Trimming happens after the reversal, and getBytes uses the platform default charset,
            // not the GB2312 used by the user-name commands.
            byte[] createByte = strPassreal.trim().getBytes();

            // Layout is the user id at offset 0, then the reversed password bytes from offset 1.
            // Bytes that do not fit after offset 1 make arraycopy throw, and null is returned.
            sendData.frameData[0] = userid;
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }

        return sendData;
    }


    /** 获取开锁密码 */
    public static LannomexProtocol SendCommandOpenPassGetForUser(byte userid)
    {
        LannomexProtocol sendData=null;
        try {
            // This read carries only the user id at offset 0, under the same second and third
            // header bytes as SendCommandOpenPassSetForUser.
            sendData=new LannomexProtocol((byte)0x01, (byte)(0x22 ), (byte)0x08 );
            sendData.frameData[0] = userid;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;
    }

    //查询开锁时候电池电量
    public static LannomexProtocol SendCommandSearchLockBattery()
    {
        LannomexProtocol sendData=null;
        try {
            sendData=new LannomexProtocol((byte)0x01, (byte)0x03 , (byte)2);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
        }


        return sendData;

    }

    //查询锁当前时间
    public static LannomexProtocol SendCommandSearchLockTime()
    {
        LannomexProtocol sendData=null;
        try {

            //查询锁的时间
            sendData=new LannomexProtocol((byte)0x01, (byte)0x01 , (byte)4 );

        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
        }


        return sendData;

    }

    //修改管理员的密码
    public static LannomexProtocol SendCommandAdminPassSetting(byte userid,String password)
    {
        LannomexProtocol sendData=null;

        try {

            // The digest is computed before any frame exists. If GetMD5CodeForByte throws, the
            // catch returns null.
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);

            //创建命令
            sendData=new LannomexProtocol((byte)0x02, (byte)0x60 , (byte)0x60);

            // Layout is the user id at offset 0, offset 1 left as constructed, then digest bytes
            // 0..11 at offsets 2..13. A digest shorter than 12 bytes makes the copy throw.
            sendData.frameData[0] = userid;
            // 只取密码 MD5 的前12个字节
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);

        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData=null;

        }



        return sendData;
    }


    //修改管理员的密码,发送密码md5的前14个字节
    public static byte[] SendCommandChangAdmin(String password)
    {
        byte[] returnByteArray=null;

        try {

            // Unlike SendCommandAdminPassSetting, no user id is written.
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);


            // 创将数据包
            LannomexProtocol sendData=new LannomexProtocol((byte)0x02, (byte)0x60 , (byte)0x60);

            // Digest bytes 0..13 go to offsets 0..13. The frame is then serialized with
            // ToTargetDevice, so the caller receives wire bytes, or null if any step throws.
            System.arraycopy(createPass, 0, sendData.frameData, 0, 14);


            // 取得最终的byte数组
            returnByteArray=sendData.ToTargetDevice();


        }
        catch (Exception ex)
        {

            Log.e(TAG,ex.getMessage());
        }


        return returnByteArray;
    }

    //登录
    public static LannomexProtocol SendCommandLogin(byte userid, String password)
    {
        LannomexProtocol sendData=null;

        try {

            // Only the first header byte, 0x09, differs from SendCommandAdminPassSetting. The user
            // id and the 12 digest bytes are laid out the same way, at offset 0 and offsets 2..13.
            byte[] createPass = SecurityEncode.GetMD5CodeForByte(password);

            //创建命令
            sendData=new LannomexProtocol((byte)0x09, (byte)0x60 , (byte)0x60);

            sendData.frameData[0] = userid;
            // 只取密码 MD5 的前12个字节
            System.arraycopy(createPass, 0, sendData.frameData, 2, 12);

        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            sendData=null;

        }


        return sendData;

    }

    // 查询钥匙的名字
    public static LannomexProtocol SendCommandSearchName(String username)
    {
        LannomexProtocol sendData=null;
        try {
            //创建发送数据
            byte[] createByte = username.trim().getBytes("GB2312");

            sendData=new LannomexProtocol((byte)0x01, (byte)0x10 , (byte)0x01 );

            //拷贝数据
            sendData.frameData[0] = 0;
            // Offset 0 is forced to 0, and the GB2312 name fills at most offsets 1..8. A 12-byte
            // name sends only its first 8 bytes. A 5-byte name fills offsets 1..5 and leaves the
            // rest as constructed.
            if (createByte.length < 8) {
                System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);
            }
            else
            {
                System.arraycopy(createByte, 0, sendData.frameData, 1, 8);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;
    }

    public static byte[] SendCommandLockUser(byte userId)
    {
        byte[] returnByteArray=null;

        try {
            // 锁定用户
            LannomexProtocol sendData=new LannomexProtocol((byte)0x07, (byte)0x10 , (byte)0x01 );

            // User id at offset 0, then serialized immediately. SendCommandUnLockUser differs only
            // by first byte 0x08 instead of 0x07. SendCommandDelUser uses 0x05 but returns the
            // frame unserialized.
            sendData.frameData[0] = userId;

            returnByteArray=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }


        return returnByteArray;

    }

    /** 解锁用户 */
    public static byte[] SendCommandUnLockUser(byte userId)
    {
        byte[] returnByteArray=null;

        try {
            // 解锁用户
            LannomexProtocol sendData=new LannomexProtocol((byte)0x08, (byte)0x10 , (byte)0x01 );

            sendData.frameData[0] = userId;

            returnByteArray=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }


        return returnByteArray;

    }

    // 删除用户
    public static LannomexProtocol SendCommandDelUser(byte userId)
    {
        LannomexProtocol sendData=null;
        try {
            // Delete frame with the user id at offset 0. Its header shares 0x10 and 0x01 with the
            // lock and unlock frames.
            sendData=new LannomexProtocol((byte)0x05, (byte)0x10 , (byte)0x01 );

            sendData.frameData[0] = userId;


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;

    }

    /// 修改钥匙的名字
    public static byte[] SendCommandChangeUserName(byte userId,String userName)
    {

        byte[] returnByteArray=null;

        try {
            // The name is not trimmed here, unlike SendCommandSearchName, and is copied whole from
            // offset 1 with no 8-byte cap. A name longer than frameData allows makes arraycopy
            // throw, so null is returned.
            byte[] createByte = userName.getBytes("GB2312");

            // 创将数据包
            LannomexProtocol sendData=new LannomexProtocol((byte)0x02, (byte)0x11 , (byte)0x09);

            sendData.frameData[0] = userId;

            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);


            returnByteArray=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return returnByteArray;

    }


    /** 添加用户 */
    public static LannomexProtocol SendCommandAddUser(String userName)
    {
        LannomexProtocol sendData=null;
        try {
            // The whole GB2312 name is copied from offset 1. Offset 0 is not written and keeps the
            // constructor's value.
            byte[] createByte = userName.getBytes("GB2312");
            sendData=new LannomexProtocol((byte)0x04, (byte)0x11 , (byte)0x11 );
            System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;

    }

    /** 发送添加卡片命令 */
    public static byte[] SendCommandOpenCardAdd(byte userId)
    {
        byte[] returnByteArray=null;

        try {

            // Same header and payload as SendCommandHomeOpenCardAdd. The two differ only in the
            // serializer, ToTargetDevice here and ToTargetHomeDevice there.
            LannomexProtocol sendData=new LannomexProtocol((byte)0x04, (byte)0x20 , (byte)0x05 );

            sendData.frameData[0] = userId;

            returnByteArray=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return returnByteArray;


    }

    /** 门锁和家居设备发送添加卡片命令 */
    public static byte[] SendCommandHomeOpenCardAdd(byte userId)
    {
        byte[] returnByteArray=null;

        try {

            LannomexProtocol sendData=new LannomexProtocol((byte)0x04, (byte)0x20 , (byte)0x05 );

            sendData.frameData[0] = userId;

            returnByteArray=sendData.ToTargetHomeDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return returnByteArray;


    }
    public static LannomexProtocol SendCommandOpenCardDel(byte userId)
    {

        LannomexProtocol sendData=null;
        try {

            // Pairs with the card-add frames: same second and third header bytes, with first byte
            // 0x05 instead of 0x04. Only the user id is sent.
            sendData=new LannomexProtocol((byte)0x05, (byte)0x20 , (byte)0x05 );

            sendData.frameData[0] = userId;

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }

        return sendData;
    }

    //设置锁 添加指纹
    public static byte[] SendCommandFingerAdd(byte userId)
    {
        byte[] returnByteArray=null;

        try {

            // Unlike the card add, this fingerprint frame is serialized only with
            // ToTargetHomeDevice.
            LannomexProtocol sendData=new LannomexProtocol((byte)0x04, (byte)0x21 , (byte)0x01);
            sendData.frameData[0] = userId;

            returnByteArray=sendData.ToTargetHomeDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }


        return returnByteArray;

    }

    // 设置锁 删除指纹
    public static LannomexProtocol SendCommandFingerDel(byte userId)
    {
        LannomexProtocol sendData=null;

        try {

            // Same header as SendCommandFingerAdd except first byte 0x05, and it returns the frame
            // unserialized. This catch returns null without logging.
            sendData=new LannomexProtocol((byte)0x05, (byte)0x21 , (byte)0x01 );

            sendData.frameData[0] = userId;
        }
        catch (Exception ex)
        {
            sendData=null;
        }

        return sendData;
    }
	//门锁和家居设备发送修改密码
    public static LannomexProtocol SendCommandHomeOpenPassSet(byte passNo, String strPass)
    {
        // Reversed outside the try, as in SendCommandOpenPassSetForUser, so a null strPass throws
        // to the caller.
        String strPassreal = new StringBuffer(strPass).reverse().toString();
        LannomexProtocol sendData=null;
        try {

            // passNo offsets the second header byte from 0x22: passNo 0 gives 0x22 and passNo 2
            // gives 0x24. The int sum is cast back to byte, so only its low 8 bits are kept.
            sendData=new LannomexProtocol((byte)0x02, (byte)(0x22 + passNo), (byte)0x08);
            byte[] createByte = strPassreal.trim().getBytes();

            // The reversed password starts at offset 0, with no user id byte in front as the
            // per-user setter has. Too many bytes make the copy throw, and null is returned.
            System.arraycopy(createByte, 0, sendData.frameData, 0, createByte.length);
        }
        catch (Exception ex)
        {
            sendData=null;
        }
        return sendData;
    }

	// 获取用户对应的时间校验设置 
    public static LannomexProtocol SendCommandVerifyTimeGet(byte userid)
    {
        LannomexProtocol sendData=null;

        try {
            // The header 0x01,0x40,0x0E pairs with SendCommandSetVerifyTime's 0x02,0x40,0x0E. Only
            // the user id is sent.
            sendData=new LannomexProtocol((byte)0x01, (byte)0x40 , (byte)0x0E);

            sendData.frameData[0] = userid;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;
    }

    // 二合一4G通訊模組 获取校验时间
    public static LannomexProtocol SendCommandHomeVerifyTimeGet(byte verifyNO)
    {
        LannomexProtocol sendData=null;

        try
        {
            // verifyNO is used as the raw second header byte, while the Date-based setter adds
            // 0x40 to its argument. The empty catch gives null with no log.
            sendData = new LannomexProtocol((byte)0x01, verifyNO, (byte)0x0E);

        }
        catch (Exception ex)
        {
        }
        return sendData;
    }

    //二合一4G通訊模組 时间校验设置
    public static LannomexProtocol SendCommandHomeVerifyTimeSet(byte verifyNo,byte userId, byte week, byte[] hour,byte[] min)
    {
        LannomexProtocol sendData=null;
        try {
            // As in the getter, verifyNo is the raw second header byte. The Date overload below
            // adds 0x40 instead, so the two overloads expect different ranges for the same-named
            // argument.
            sendData=new LannomexProtocol((byte)0x02, verifyNo, (byte)0x0E);

            // 用户编号
            sendData.frameData[0] = userId;
            // 使能标志+周天标志
            sendData.frameData[1] = (byte)(week & 0xFF);
            // 6段时间校验, 每段依次为时、分
            sendData.frameData[2] = hour[0];
            // hour and min each need at least 6 entries. Index k goes to offsets 2+2k and 3+2k, so
            // hour[5] and min[5] end at offsets 12 and 13. A shorter array throws
            // ArrayIndexOutOfBoundsException, and null is returned.
            sendData.frameData[3] = min[0];
            sendData.frameData[4] = hour[1];
            sendData.frameData[5] = min[1];
            sendData.frameData[6] = hour[2];
            sendData.frameData[7] = min[2];
            sendData.frameData[8] = hour[3];
            sendData.frameData[9] = min[3];
            sendData.frameData[10] = hour[4];
            sendData.frameData[11] = min[4];
            sendData.frameData[12] = hour[5];
            sendData.frameData[13] = min[5];
        }
        catch (Exception ex)
        {
            sendData=null;

        }


        return sendData;

    }

    /** 二合一4G通訊模組 时间校验设置 */
    public static LannomexProtocol SendCommandHomeVerifyTimeSet(byte verifyNo,byte userid, Date dt1, Date dt2)
    {
        LannomexProtocol sendData=null;
        try {
            // The second header byte is 0x40 + verifyNo. verifyNo 0 gives 0x40, the same header as
            // SendCommandSetVerifyTime, and 3 gives 0x43.
            sendData=new LannomexProtocol((byte)0x02, (byte)(0x40 + verifyNo), (byte)0x0E);

            // 用户编号
            sendData.frameData[0] = userid;
            // 使能标志
            sendData.frameData[1] = (byte)(0x80&0xFF);
            // 起始时间 2015-01-01 00:00 (UTC+8)
            Date startDate=new Date(1420041600000L);
            // Whole seconds since the fixed start, clamped to 0 for earlier dates. One day after
            // the start instant gives 86400.
            long timeDatastart = calLastedTime(startDate,dt1);
            byte[] createTime1 = SecurityEncode.long2Byte(timeDatastart);
            // 结束时间
            long timeDataend = calLastedTime(startDate,dt2);
            byte[] createTime2 = SecurityEncode.long2Byte(timeDataend);

            // Offsets 2..5 take createTime1[7], [6], [5], [4] in that order (9-2=7 down to 9-5=4).
            // This is the same selection GetTimeByte makes. The next loop does the same for the
            // end time at offsets 6..9 via 13-i.
            for(int i = 2; i < 6; ++i)
            {
                sendData.frameData[i] = createTime1[9 - i];
            }
            // 拷貝數據
            for(int i = 6; i < 10; ++i)
            {
                sendData.frameData[i] = createTime2[13 - i];
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }


        return sendData;

    }

    /**
     * 设置时间校验设置
     */
    public static LannomexProtocol SendCommandSetVerifyTime(byte userid, Date dt1, Date dt2)
    {
        LannomexProtocol sendData=null;

        try {
            // Produces the same payload as the Date-based SendCommandHomeVerifyTimeSet with
            // verifyNo 0. That is the user id, the 0x80 flag, start seconds at offsets 2..5 and
            // end seconds at offsets 6..9.
            sendData=new LannomexProtocol((byte)0x02, (byte)0x40, (byte)0x0E);

            // 用户编号
            sendData.frameData[0] = userid;
            // 使能标志
            sendData.frameData[1] = (byte)(0x80&0xFF);
            // 起始时间 2015-01-01 00:00 (UTC+8)
            Date startDate=new Date(1420041600000L);
            long timeData = calLastedTime(startDate,dt1);
            byte[] createTime1 = SecurityEncode.long2Byte(timeData);
            // 结束时间
            timeData = calLastedTime(startDate,dt2);
            byte[] createTime2 = SecurityEncode.long2Byte(timeData);


            // Same index mapping as the home variant: offset i takes createTime1[9-i] here and
            // createTime2[13-i] below, so each time is sent as long2Byte bytes 7, 6, 5, 4.
            for(int i = 2; i < 6; ++i)
            {
                sendData.frameData[i] = createTime1[9 - i];
            }
            // 拷貝數據
            for(int i = 6; i < 10; ++i)
            {
                sendData.frameData[i] = createTime2[13 - i];
            }



        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }


        return sendData;
    }

    /**
     * 获取开锁记录
     */
    public static LannomexProtocol SendCommandOpenLogSearch(int record)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x01, (byte)0x30 , (byte)0x05 );

            //拷贝数据
            byte[] createByte = SecurityEncode.int2Byte(record);

            // Only int2Byte's bytes 3 and 2 are sent, at offsets 0 and 1. Whatever int2Byte puts
            // in bytes 0 and 1 is dropped. EleSendCommandGetLocklog uses the same first two header
            // bytes but takes bytes 0 and 1 after palm_swap32.
            sendData.frameData[0] = createByte[3];
            sendData.frameData[1] = createByte[2];
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;

    }

    /** 返回锁里面的用户个数 */
    public static LannomexProtocol SendCommandUserCount()
    {
        // 用户个数
        LannomexProtocol sendData=null;

        try {

            //创建锁的用户数量
            sendData=new LannomexProtocol((byte)0x01, (byte)0x04 , (byte)0x01 );


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return sendData;

    }

    /** 获取锁里面指定编号的用户 */
    public static LannomexProtocol SendCommandUserForId(byte id)
    {

        byte sendid = (byte)(id&0xFF);
        LannomexProtocol sendData=null;

        try {

            // The requested user index is the only payload, at offset 0.
            sendData=new LannomexProtocol((byte)0x01, (byte)0x12 , (byte)0x0C );

            //拷贝数据
            sendData.frameData[0] = sendid;


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }



        return sendData;

    }

    /** 开锁 */
    public static LannomexProtocol SendCommandOpenDoor()
    {
        LannomexProtocol sendData=null;

        try {

            // Header-only frame. SendCommandOpenDoorForUser uses the same three bytes and adds a
            // name payload.
            sendData=new LannomexProtocol((byte)0x06, (byte)0x00 , (byte)0x00 );



        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return sendData;

    }

    /** 以指定用户名开锁 */
    public static LannomexProtocol SendCommandOpenDoorForUser(String username)
    {
        LannomexProtocol sendData=null;

        try {
            // Same header as SendCommandOpenDoor. The name fills offsets 1..8 at most, capped as
            // in SendCommandSearchName, but offset 0 is not set here.
            byte[] createByte = username.getBytes("GB2312");

            sendData=new LannomexProtocol((byte)0x06, (byte)0x00 , (byte)0x00 );


            // 用户名最多拷贝8个字节
            if (createByte.length < 8) {
                System.arraycopy(createByte, 0, sendData.frameData, 1, createByte.length);
            }
            else
            {
                System.arraycopy(createByte, 0, sendData.frameData, 1, 8);
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;

    }

    /** 设置门锁的名字 */
    public static LannomexProtocol SendCommandDoorName(String newname)
    {
        LannomexProtocol sendData=null;

        try {
            byte[] createbyte;
            // Uses default-charset bytes of the trimmed name, not GB2312 as the user-name commands
            // do, copied whole from offset 0. More bytes than frameData holds make the method
            // return null.
            createbyte = newname.trim().getBytes();

            //设置门锁的名字
            sendData=new LannomexProtocol((byte)0x02, (byte)0x02 , (byte)0x08 );


            System.arraycopy(createbyte, 0, sendData.frameData, 0, createbyte.length);

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }



        return sendData;

    }


    /** 获取不同类型的开锁密码 */
    public static LannomexProtocol SendCommandHomeGetPassGroup(byte index)
    {
        LannomexProtocol sendData=null;
        try {
            // index offsets the second header byte from 0x22: index 0 gives 0x22 and index 1 gives
            // 0x23. This is the same rule SendCommandHomeOpenPassSet applies to passNo. The empty
            // catch gives null without logging.
            sendData=new LannomexProtocol((byte)0x01, (byte)(0x22 + index), (byte)0x08);
        }
        catch (Exception ex)
        {
        }
        return sendData;
    }

    /** 断开链接 */
    public static byte[] SendCommandBreak()
    {
        byte[] returnByteArray=null;
        try {

            // Header-only frame, serialized at once with ToTargetDevice. The result is null if
            // building or serializing throws.
            LannomexProtocol sendData=new LannomexProtocol((byte)0x0A, (byte)0x21 , (byte)0x08 );
            returnByteArray=sendData.ToTargetDevice();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }



        return returnByteArray;

    }

    /** 修改栋楼和楼层 */
    public static LannomexProtocol SendCommandWriteLockBuildFloor(byte build,byte floor,short roomkey)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x02, (byte)0x07 , (byte)0x01 );

            // build and floor occupy offsets 0 and 1.
            sendData.frameData[0] = build;
            sendData.frameData[1] = floor;

            byte[] shortarray = SecurityEncode.Short2Byte(roomkey);
            // Short2Byte's bytes 0 and 1 are copied in array order to offsets 2 and 3, so the wire
            // order of roomkey is whatever Short2Byte produces.
            sendData.frameData[2] = shortarray[0];
            sendData.frameData[3] = shortarray[1];

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;
        }


        return sendData;

    }

    /** 获取栋楼和楼层 */
    public static LannomexProtocol SendCommandGetLockBuildFloor()
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x01, (byte)0x07 , (byte)0x01 );
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }


        return sendData;

    }

    /**
     * 发送时间同步命令
     */
    public static byte[] SendCommandTime(Date dt)
    {
        byte[] returnByteArray=null;

        try
        {
            Calendar calc=Calendar.getInstance();

            // 从2015-01-01 00:00 (UTC+8)开始
            Date startDate=new Date(1420041600000L);



            // The header matches the one SendCommandSearchLockTime reads with, except the first
            // byte, 0x03.
            LannomexProtocol lannomexData=new LannomexProtocol((byte)0x03, (byte)0x01 , (byte)0x04 );

            // 产生时间包
            // 总秒数
            long timeData = calLastedTime(startDate,dt);
            // 转换成byte[]
            byte[] createTime = SecurityEncode.long2Byte(timeData);

            // Offsets 0..3 receive createTime[7], [6], [5], [4], the same selection as
            // GetTimeByte. A date before the start instant sends 0 because calLastedTime clamps.
            for(int i=0;i<4;++i)
                lannomexData.frameData[i] = createTime[7-i];

            returnByteArray=lannomexData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }


        return  returnByteArray;

    }

    /**
     * 家居类设备发送时间同步命令
     */
    public static byte[] SendCommandHomeTime(Date dt)
    {
        byte[] returnByteArray=null;

        try
        {
            Calendar calc=Calendar.getInstance();

            // 从2015-01-01 00:00 (UTC+8)开始
            Date startDate=new Date(1420041600000L);

            // Builds exactly the same frame as SendCommandTime. Only the serializer differs.
            LannomexProtocol lannomexData=new LannomexProtocol((byte)0x03, (byte)0x01 , (byte)0x04 );

            long timeData = calLastedTime(startDate,dt);
            byte[] createTime = SecurityEncode.long2Byte(timeData);

            for(int i=0;i<4;++i) {
                lannomexData.frameData[i] = createTime[7 - i];
            }

            returnByteArray=lannomexData.ToTargetHomeDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }
        return  returnByteArray;
    }

    /**
     * Returns four bytes of the seconds from startDate to endDate, taken as long2Byte's bytes 7,
     * 6, 5, 4 in that order. There is no try here, so a null date throws to the caller.
     */
    public static byte[] GetTimeByte(Date startDate, Date endDate)
    {
        byte[] resultvalue = new byte[4];

        byte[] temp = SecurityEncode.long2Byte(calLastedTime(startDate,endDate));

        for(int i=0;i<4;i++) {
            resultvalue[i] = temp[7 - i];
        }

        return resultvalue;

    }

    /**
     * Same byte selection as GetTimeByte, but on whole minutes, truncated. For example, 3 hours 59
     * seconds is 10859 s, and dividing by 60 gives 180. An end before the start gives 0.
     */
    public static byte[] GetTimeByte2(Date startDate, Date endDate)
    {
        byte[] resultvalue = new byte[4];

        long timeData = calLastedTime(startDate,endDate)/60;

        byte[] temp = SecurityEncode.long2Byte(timeData);

        for(int i=0;i<4;i++) {
            resultvalue[i] = temp[7 - i];
        }
        return resultvalue;
    }

    /**
     * 计算两个时间之间相差的秒数，结束时间早于起始时间时返回0
     */
    public static long calLastedTime(Date startDate, Date endDate){

        long endMillis = endDate.getTime();
        long startMillis = startDate.getTime();
        if(endMillis<startMillis)
            return 0;

        // Integer division drops the millisecond remainder, so 1999 ms apart gives 1 second. Equal
        // dates also give 0, so a 0 result cannot tell "same instant" from "end earlier".
        long seconds = (endMillis-startMillis)/1000;

        return seconds;
    }

    public static long callSumTime(long para) {


        // 起始时间 2015-01-01 00:00 (UTC+8), the same fixed instant the senders use, so a read-back
        // time does not depend on the phone's time zone.
        Date startDate=new Date(1420041600000L);

        // Inverse of calLastedTime from the same start. para 86400 gives the start plus 86,400,000
        // ms, one day later, as epoch milliseconds ready for new Date(result).
        long result=startDate.getTime()+ para* 1000;

        return result;
    }


    /**单片机参数配置**/

    public static LannomexProtocol EleSendCommandVerifySystem(byte[] authorize)
    {
        LannomexProtocol sendData=null;

        try
        {

            sendData=new LannomexProtocol((byte)0x09, (byte)0x80, (byte)0x01 );

            // Exactly 14 bytes of authorize go to offsets 0..13. A shorter or null array gives
            // null via the catch. EleSendCommandSetAuther fills the same 14 offsets under header
            // 0x02,0x52.
            System.arraycopy(authorize, 0, sendData.frameData, 0, 14);


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }
        return sendData;
    }

    //获取锁的信息
    public static LannomexProtocol EleSendCommandGetUserinfo()
    {
        LannomexProtocol sendData=null;

        try {
            // Header-only read. EleSendCommandSetUserinfo writes under the same second and third
            // bytes with first byte 0x02.
            sendData=new LannomexProtocol((byte)0x01, (byte)0x81, (byte)0x01);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }

        return sendData;

    }

    //修改锁的用户信息
    public static LannomexProtocol EleSendCommandSetUserinfo(int userid,String username)
    {
        LannomexProtocol sendData=null;

        // The swap and int2Byte run outside the try, so an exception from them reaches the caller.
        // The length check returns null if fewer than 4 bytes come back.
        byte[] createByte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(userid));
        if(createByte.length < 4)
            return null;
        try {

            byte[] usernameByte=username.trim().getBytes("GB2312");


            sendData=new LannomexProtocol((byte)0x02, (byte)0x81, (byte)0x01);

            // Layout is four id bytes at offsets 0..3, in int2Byte's order after palm_swap32, then
            // up to 9 name bytes from offset 4. A 12-byte GB2312 name is cut to its first 9 bytes,
            // filling offsets 4..12.
            sendData.frameData[0] = createByte[0];
            sendData.frameData[1] = createByte[1];
            sendData.frameData[2] = createByte[2];
            sendData.frameData[3] = createByte[3];

            // 用户名最多拷贝9个字节
            int copylen = usernameByte.length>9 ? 9 : usernameByte.length;

            System.arraycopy(usernameByte, 0, sendData.frameData, 4, copylen);


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    //获取锁的密钥信息
    public static LannomexProtocol EleSendCommandGetKeyinfo(byte keyid)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x01, (byte)0x82, (byte)0x01 );

            // Only the key index is sent. The setters below address the same key slot through
            // offset 0.
            sendData.frameData[0] = keyid;



        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }
        return sendData;


    }

    //通过验证码设置密钥
    public static LannomexProtocol EleSendCommandSetLockkeyForCode(byte keyid,int lockkey,Date timestart,Date timeend)
    {
        // Computed outside the try. Its four bytes fill offsets 8..11 below.
        byte[] lockkeybyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(lockkey));


        LannomexProtocol sendData=null;

        //计算起始时间 2015-01-01 00:00 (UTC+8)
        Date startDate=new Date(1420041600000L);
        try {

            // Start and end are minutes since the fixed start via GetTimeByte2. Only the first
            // three of its four bytes are sent, at offsets 1..3 and 4..6.
            byte[] createTime1 = GetTimeByte2(startDate, timestart);
            byte[] createTime2 = GetTimeByte2(startDate, timeend);

            sendData=new LannomexProtocol((byte)0x02, (byte)0x82, (byte)0x01);

            sendData.frameData[0] = keyid;

            sendData.frameData[1] = createTime1[0];
            sendData.frameData[2] = createTime1[1];
            sendData.frameData[3] = createTime1[2];

            sendData.frameData[4] = createTime2[0];
            sendData.frameData[5] = createTime2[1];
            sendData.frameData[6] = createTime2[2];

            // Offset 7 is the one payload byte that separates this frame from
            // EleSendCommandSetLockkeyForRule. It is 0x01 here with a 4-byte code, and 0x02 there
            // with a 6-byte rule key.
            sendData.frameData[7] = (byte)0x01;
            sendData.frameData[8] = lockkeybyte[0];
            sendData.frameData[9] = lockkeybyte[1];
            sendData.frameData[10] = lockkeybyte[2];
            sendData.frameData[11] = lockkeybyte[3];
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }


        return sendData;



    }


    //通过规则设置密钥
    public static LannomexProtocol EleSendCommandSetLockkeyForRule(byte keyid,byte[] rulekey,Date timestart,Date timeend)
    {
        LannomexProtocol sendData=null;

        //计算起始时间 2015-01-01 00:00 (UTC+8)
        Date startDate=new Date(1420041600000L);
        try {

            // Time handling matches EleSendCommandSetLockkeyForCode: minutes since the fixed
            // start, three bytes each at offsets 1..3 and 4..6.
            byte[] createTime1 = GetTimeByte2(startDate, timestart);
            byte[] createTime2 = GetTimeByte2(startDate, timeend);

            sendData=new LannomexProtocol((byte)0x02, (byte)0x82, (byte)0x01);

            sendData.frameData[0] = keyid;

            sendData.frameData[1] = createTime1[0];
            sendData.frameData[2] = createTime1[1];
            sendData.frameData[3] = createTime1[2];

            sendData.frameData[4] = createTime2[0];
            sendData.frameData[5] = createTime2[1];
            sendData.frameData[6] = createTime2[2];

            sendData.frameData[7] = (byte)0x02;

            // rulekey needs at least 6 bytes for offsets 8..13. A shorter array throws, and the
            // result is null.
            sendData.frameData[8] = rulekey[0];
            sendData.frameData[9] = rulekey[1];
            sendData.frameData[10] = rulekey[2];
            sendData.frameData[11] = rulekey[3];
            sendData.frameData[12] = rulekey[4];
            sendData.frameData[13] = rulekey[5];
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }


        return sendData;



    }

    //获取钥匙的记录
    public static LannomexProtocol EleSendCommandGetKeyLog(int logid)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x01, (byte)0x83, (byte)0x01 );
            byte[] logidbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(logid));

            // Only the first two bytes of int2Byte(palm_swap32(logid)) are sent, at offsets 0 and
            // 1. EleSendCommandGetLocklog builds its payload the same way.
            sendData.frameData[0] = logidbyte[0];
            sendData.frameData[1] = logidbyte[1];

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    //设置授权码
    public static LannomexProtocol EleSendCommandSetAuther(byte[] auther)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x02, (byte)0x52, (byte)0x01 );

            // Copies auther[0..13] one byte at a time. With fewer than 14 entries the loop throws
            // partway, and the partly filled frame is discarded as null.
            for(int i=0;i<14;i++) {
                sendData.frameData[i] = auther[i];
            }

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    //获取开锁记录
    public static LannomexProtocol EleSendCommandGetLocklog(int logid)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x01, (byte)0x30, (byte)0x01 );
            byte[] logidbyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(logid));

            // Same two-byte payload rule as EleSendCommandGetKeyLog, but under header
            // 0x01,0x30,0x01. This shares its first two bytes with SendCommandOpenLogSearch.
            sendData.frameData[0] = logidbyte[0];
            sendData.frameData[1] = logidbyte[1];

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }
    /****************Lamp*******************/

    public static LannomexProtocol LampSendCommandGetDeviceId()
    {
        LannomexProtocol sendData=null;

        try {

            // Header-only read. LampSendCommandSetDeviceId writes a 7-byte id under the same
            // second and third bytes.
            sendData=new LannomexProtocol((byte)0x01, (byte)0x64, (byte)0x00 );

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }

        return sendData;
    }


    public static LannomexProtocol LampSendCommandSetDeviceId(byte[] deviceid)
    {

        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x02, (byte)0x64, (byte)0x00 );
            // The length test runs after the frame is built, so a wrong length discards it and
            // returns null. Only exactly 7 bytes pass, and a null array is caught and also gives
            // null.
            if(deviceid.length != 7)
                return null;
            System.arraycopy(deviceid, 0, sendData.frameData, 0, 7);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;


    }
    // 廣播獲取秘鑰
    public static LannomexProtocol LampSendCommandGetKey(byte[] deviceid)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x01, (byte)0x65, (byte)0x00 );
            // Same exactly-7-byte rule and copy as LampSendCommandSetDeviceId, under second byte
            // 0x65.
            if(deviceid.length != 7)
                return null;
            System.arraycopy(deviceid, 0, sendData.frameData, 0, 7);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    // 登入
    public static LannomexProtocol LampSendCommandLogin1(byte[] auth1)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x09, (byte)0x65, (byte)0x00 );
            // Requires exactly 8 bytes. LampSendCommandLogin2 is identical except for second byte
            // 0x66. Nothing here ties the two together, so any order between them is left to the
            // caller.
            if(auth1.length != 8)
                return null;
            System.arraycopy(auth1, 0, sendData.frameData, 0, 8);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    public static LannomexProtocol LampSendCommandLogin2(byte[] auth2)
    {
        LannomexProtocol sendData=null;

        try {

            sendData=new LannomexProtocol((byte)0x09, (byte)0x66, (byte)0x00 );
            if(auth2.length != 8)
                return null;
            // Copies all 8 bytes to offsets 0..7, the same layout as LampSendCommandLogin1.
            System.arraycopy(auth2, 0, sendData.frameData, 0, 8);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    // 查詢插座狀態
    public static LannomexProtocol LampSendCommandGetState(byte deivceno)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x01, (byte)0x31, (byte)0x00 );

            // Read with only the device number at offset 0. LampSendCommandSetState uses first
            // byte 0x02 and adds the on/off byte at offset 1.
            sendData.frameData[0] = deivceno;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;
    }

    public static LannomexProtocol LampSendCommandSetTimeState(byte deviceno,byte state,byte timetype,int settime)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x02, (byte)0x40, (byte)0x00 );

            sendData.frameData[0] = deviceno;
            sendData.frameData[1] = state;

            // settime goes through palm_swap32 and int2Byte. All four resulting bytes land at
            // offsets 2..5, and the copy throws, giving null, if int2Byte returns fewer than 4.
            byte[] timebyte = SecurityEncode.int2Byte(SecurityEncode.palm_swap32(settime));

            System.arraycopy(timebyte, 0, sendData.frameData, 2, 4);

            // timetype goes after the time at offset 6, not next to state at offset 1.
            sendData.frameData[6] = timetype;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;
    }


    // 查詢設置延時關燈延時開燈
    public static LannomexProtocol LampSendCommandGetTimeState(byte deviceno)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x01, (byte)0x40, (byte)0x00 );

            // Pairs with LampSendCommandSetTimeState's header 0x02,0x40,0x00. Only the device
            // number is sent.
            sendData.frameData[0] = deviceno;
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;
    }

    // 設置插座狀態
    public static LannomexProtocol LampSendCommandSetState(byte deviceno,byte onRoOff)
    {
        LannomexProtocol sendData=null;

        try {
            sendData=new LannomexProtocol((byte)0x02, (byte)0x31, (byte)0x00 );

            sendData.frameData[0] = deviceno;
            // Offsets 0 and 1 carry the device number and the requested state byte, passed through
            // unchanged.
            sendData.frameData[1] = onRoOff;

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;

    }

    //断开连接
    public static LannomexProtocol LampSendCommandDisconnect()
    {
        LannomexProtocol sendData=null;

        try {

            // Header-only frame, first byte 0x0C, with zero second and third bytes.
            sendData=new LannomexProtocol((byte)0x0C, (byte)0x00, (byte)0x00 );

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }

        return sendData;
    }



    /******************GW/W*******************/

	// 家居类1通讯模块 恢复出厂设置
    public static LannomexProtocol HomeSendCommandFactoryInit()
    {
        LannomexProtocol sendData=null;

        try {
            // Header-only frame. The catch logs and leaves sendData null, so a failed constructor
            // gives null.
            sendData=new LannomexProtocol((byte)0x05, (byte)0x30, (byte)0x00 );

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());

        }
        return sendData;
    }


    // 设置廣播類型
    public static LannomexProtocol SendCommandSetBroadType(byte btype)
    {

        LannomexProtocol sendData=null;

        try {

            // The broadcast type goes at offset 0. SendCommandSearchBroadType reads under the same
            // second and third bytes with first byte 0x01.
            sendData=new LannomexProtocol((byte)0x02, (byte)0x0D , (byte)0x01 );

            // 廣播類型
            sendData.frameData[0] = btype;


        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            sendData=null;

        }

        return sendData;
    }


    public static LannomexProtocol SendCommandSearchBroadType()
    {

        LannomexProtocol sendData=null;

        try {

            // Header-only read. Its result is null only if the constructor throws.
            sendData=new LannomexProtocol((byte)0x01, (byte)0x0D , (byte)0x01 );


        }
        catch (Exception ex)
        {
                Log.e(TAG, ex.getMessage());

        }


        return sendData;

    }



}
