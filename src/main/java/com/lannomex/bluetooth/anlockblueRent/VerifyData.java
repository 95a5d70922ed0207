/*
 * Holds one user's unlock permission (a user id, a weekday bit mask, and up to three start/end
 * windows kept as parallel hour and minute arrays) and turns it into Chinese display text. Array
 * indexes 0–1, 2–3 and 4–5 are the start and end of windows one, two and three. The hour and min
 * arrays must be set with at least six entries before any formatting method is called.
 */
package com.lannomex.bluetooth.anlockblueRent;

public class VerifyData {

    //用户ID
    private byte userid = 0;
    //有效星期
    private byte week =0;
    //有效时段的小时
    private byte[] hour;
    //有效时段的分钟
    private byte[] min;

    public void setUserid(byte value)
    {
        this.userid =value;
    }
    public byte getUserid()
    {
        return this.userid;

    }
    public void setWeek(byte value)
    {
        this.week = value;
    }
    public byte getWeek()
    {
        return this.week;
    }
    public void setHour(byte[] value)
    {
        this.hour =value;
    }
    public byte[] getHour()
    {
        return this.hour;
    }
    public void setMin(byte[] value)
    {
        this.min = value;
    }
    public byte[] getMin()
    {
        return this.min;
    }
    /**
     * Zero-pads each part to two digits, so hour 9 and minute 5 at the same index give "09:05".
     */
    public String GetTimeForIndex(int index)
    {
        String strHout;
        if(hour[index] <10)
        {
            strHout= "0" +String.valueOf(hour[index]);
        }
        else
            strHout = String.valueOf(hour[index]);
        String strMin;
        if(min[index]<10)
            strMin = "0"+String.valueOf(min[index]);
        else
            strMin = String.valueOf(min[index]);
        String vTime =strHout+":"+strMin ;
        return vTime;
    }

    public String GetTimeString1()
    {
        String resultvalue;
        // A window is shown only when the sum of its four values is non-zero, so an all-zero
        // window yields "". The values are not padded: hours {8,18} and minutes {0,30} give "8:0
        // 至  18:30".
        int temp= hour[0] + min[0] + hour[1] + min[1];
        if(temp!=0)
            resultvalue = "允许开锁时段一:  "+String.valueOf(hour[0])+":"+String.valueOf(min[0]) + "  至  " +String.valueOf(hour[1]) +":"+String.valueOf(min[1]);
        else
            resultvalue ="";
        return resultvalue;
    }
    public String GetTimeString2()
    {
        String resultvalue;
        int temp= hour[2] + min[2] + hour[3] + min[3];
        if(temp!=0)
            resultvalue = "允许开锁时段二:  "+String.valueOf(hour[2])+":"+String.valueOf(min[2]) + "  至  " +String.valueOf(hour[3]) +":"+String.valueOf(min[3]);
        else
            resultvalue ="";
        return resultvalue;
    }
    public String GetTimeString3()
    {
        String resultvalue;
        int temp= hour[4] + min[4] + hour[5] + min[5];
        if(temp!=0)
            resultvalue = "允许开锁时段三:  "+String.valueOf(hour[4])+":"+String.valueOf(min[4]) + "  至  " +String.valueOf(hour[5]) +":"+String.valueOf(min[5]);
        else
            resultvalue ="";
        return resultvalue;
    }

    public String GetWeekString() {
        String resultvalue ="星期(";
        byte[] mweek;
        // Bit 0 of week lands at index 7 (Sunday) and bit 6 at index 1 (Saturday). Bit 7 is never
        // read, so week 0x03 gives "星期(日 一  ) ".
        mweek = getBooleanArray(this.week);
        if(mweek[7]==1)
            resultvalue +="日 ";
        if(mweek[6]==1)
            resultvalue +="一 ";
        if(mweek[5]==1)
            resultvalue +="二 ";
        if(mweek[4]==1)
            resultvalue +="三 ";
        if(mweek[3]==1)
            resultvalue +="四 ";
        if(mweek[2]==1)
            resultvalue +="五 ";
        if(mweek[1]==1)
            resultvalue +="六 ";

        resultvalue +=" ) ";
        return resultvalue;
    }
    public byte[] getBooleanArray(byte b)
    {
        byte[] array = new byte[8];
        // Fills the array from the end, so array[7] holds the lowest bit and array[0] the highest.
        for (int i = 7; i >= 0; i--)
        {
            //取最低位
            array[i] = (byte)(b & 1);
            //右移一位
            b = (byte) (b >> 1);
        }
        return array;
    }


}
