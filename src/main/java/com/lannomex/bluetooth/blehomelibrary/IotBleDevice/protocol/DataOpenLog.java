/*
 * Holds one door-open log entry: its id, open type code, time, device id, name, store key and card
 * type, exposed through plain getters and setters.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import java.util.Date;

public class DataOpenLog {

    /**
     * logid is a primitive int, so an unset entry reads 0.
     */
    private int logid;

    /**
     * opentypecode and cardtype are boxed Byte values, so null means not set.
     */
    private Byte opentypecode;
    private Date logtime;
    private String deviceid;
    private String name;
    /**
     * The store key is a String here, unlike the int store key in DataIotDevice.
     */
    private String storekey;
    // 卡类型（0-APP；1-身份证卡；2-CPU卡；3-M1卡；4-密码；5-指纹；6-IC卡）
    private Byte cardtype;


    public DataOpenLog() {
    }

    public int getLogid() {
        return logid;
    }

    public void setLogid(int logid) {
        this.logid = logid;
    }



    public Byte getOpentypecode() {
        return opentypecode;
    }

    public void setOpentypecode(Byte opentypecode) {
        this.opentypecode = opentypecode;
    }

    public Date getLogtime() {
        return logtime;
    }

    public void setLogtime(Date logtime) {
        this.logtime = logtime;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStorekey() {
        return storekey;
    }

    public void setStorekey(String storekey) {
        this.storekey = storekey;
    }

    public Byte getCardtype() {
        return cardtype;
    }

    public void setCardtype(Byte cardtype) {
        this.cardtype = cardtype;
    }
}
