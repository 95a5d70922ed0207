/*
 * Holds one log record (log id, user id, lock id and time) and formats it as one comma-separated
 * line. The time can be set from a Date or from four raw bytes.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataEleLog {

    private int logid;
    private int userid;
    private int lockid;



    public int getLogid() {
        return logid;
    }

    public void setLogid(int logid) {
        this.logid = logid;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getLockid() {
        return lockid;
    }

    public void setLockid(int lockid) {
        this.lockid = lockid;
    }

    public Date getLogtime() {
        return logtime;
    }

    /**
     * Needs at least four bytes and reads only the first four, reversed, so {a,b,c,d} reaches
     * byteToInt2 as {d,c,b,a}. The Date constructor then takes callSumTime's result as
     * milliseconds.
     */
    public void setLogtime(byte[] timebyte) {

        byte[] opentimebyte = new byte[4];
        for (int i = 0; i < 4; i++) {
            opentimebyte[i] = timebyte[3 - i];
        }

        // The int widens to callSumTime's long with its sign, so a value whose top bit is set
        // becomes a negative long.
        long timemilsec = LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(opentimebyte));
        this.logtime = new Date(timemilsec);
    }

    public void setLogtime(Date logtime) {
        this.logtime = logtime;
    }

    private Date logtime;


    public String toString()
    {
        // Uses the default time zone and throws if logtime was never set. The output is
        // logid,time,userid,lockid, so ids 5, 2 and 9 give 5,<time>,2,9.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return String.format("%d,%s,%d,%d",logid,sdf.format(logtime),userid,lockid);

    }
}
