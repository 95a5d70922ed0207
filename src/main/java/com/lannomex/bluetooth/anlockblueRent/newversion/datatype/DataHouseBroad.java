/*
 * Room configuration read from a lock; the two getters split RoomVol into bytes with
 * SecurityEncode.long2Byte and read single entries.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.Date;

/**
 * @explain: 获取房间系统配置信息
 */

public class DataHouseBroad {
    public Boolean IsFind = false;
    //根据房间信息自动写的
    public String HouseId;    //房号
    public String HouseNo;    //锁号
    //根据房间电源信息自动填写的
    public long RoomVol; //电源、配置信息
    //根据时间写的，一般不写
    public Date WriteTime;
    //房间当前租客
    public String Rent;
    //操作用户
    public String WriteUser;

    //得到设备电池电量
    public float GetVolValue() {
        byte[] ibyte = SecurityEncode.long2Byte(RoomVol);
        // Takes the signed byte at index 6 and divides it by ten; for example, 36 gives 3.6f.
        return ibyte[6] / 10.0f;
    }

    //得到未开门标志
    public Byte GetNotOpendoor() {
        // Returns the byte at index 2 of the same split, boxed as a Byte.
        return SecurityEncode.long2Byte(RoomVol)[2];
    }
}
