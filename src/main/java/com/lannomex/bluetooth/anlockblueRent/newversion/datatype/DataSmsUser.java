/*
 * Gson-mapped record of a user's SMS account with free and used message counts; it implements
 * Serializable so it can go through Java serialization.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DataSmsUser implements Serializable {
    @SerializedName("UserId")
    public long UserId;
    @SerializedName("UserName")
    public String UserName;
    @SerializedName("CreateTime")
    public Date CreateTime;
    @SerializedName("SmsFreeCount")
    public int SmsFreeCount;
    @SerializedName("SmsUseCount")
    public int SmsUseCount;
}
