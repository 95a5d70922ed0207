/*
 * Gson-mapped apartment user record; each field is filled from the JSON key in its SerializedName,
 * and the string fields start as empty strings rather than null.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * @explain: 公寓用户数据
 */

public class DataApartuser {
    @SerializedName("UserId")
    public long UserId;
    @SerializedName("UserName")
    public String UserName;
    @SerializedName("UserPwd")
    public String UserPwd="";
    @SerializedName("CreateTime")
    public Date CreateTime;
    @SerializedName("ApartId")
    public String ApartId="";
    /**
     * This field is filled from the JSON key RealName.
     */
    @SerializedName("RealName")
    public String Mobile="";
    @SerializedName("UserRule")
    public String UserRule="";
    @SerializedName("Remark")
    public String Remark="";
}
