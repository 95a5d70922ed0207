/*
 * Holds one user's access limit and renders it as a JSON string. week selects the form: -128 (top
 * bit only) means a date range from start to end. Any other value is a day bitmask, decoded by
 * GetWeekString through getBooleanArray, plus up to three daily windows stored as start/end pairs
 * in hour and min. ToJsonString picks the form and Gson-serializes an insertion-ordered map of
 * strings.
 */
package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * 智能家居授权信息
 */
public class HomeLimitData {

    public byte userid = (byte) 0; // 10进制用户id
    /**
     * Bit 0 is Sunday through bit 6 Saturday; the value -128 switches ToJsonString to the
     * start/end range instead.
     */
    public byte week = (byte) 0; // 二进制表示周， 0星期天……6星期六
    public byte limitno = (byte) -1;
    /**
     * Read in pairs: indices 0/1, 2/3 and 4/5 are start and end of three windows, so the weekly
     * form needs six entries here and in min.
     */
    public byte[] hour; // 时
    public byte[] min; // 分
    /**
     * Read only when week is -128.
     */
    public Date start; // 开始时间
    public Date end; // 结束时间

    public static final String[] WEEKEN = {"Sun", "Mon", "Tues", "Wed", "Thur",
            "Fri", "Sat"};

    public static final String[] WEEKCN = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * 转换为json
     */
    public String ToJsonString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LinkedHashMap<String, String> jsonMap = new LinkedHashMap<String, String>();
        jsonMap.put("UserId", Byte.toString(userid));
        if (week == -128)
            jsonMap.put("TimeLimit", String.format("%s_%s",
                    sdf.format(start), sdf.format(end)));
        else {
            jsonMap.put("Week", GetWeekString());
            jsonMap.put("WeekLimit", String.format("%s,%s,%s",
                    GetTimeString1(), GetTimeString2(),
                    GetTimeString3()));
        }
        Gson gson = new Gson();
        String jsonValue = gson.toJson(jsonMap);
        return jsonValue;
    }

    /**
     * 显示指定序号的时间
     */
    public String GetTimeForIndex(int index) {
        // Zero-pads each part below 10: hour 7, minute 5 gives "07:05".
        String strHout = (hour[index] < 10) ? "0" + String.valueOf(hour[index]) : String.valueOf(hour[index]);
        String strMin = (min[index] < 10) ? "0" + String.valueOf(min[index]) : String.valueOf(min[index]);
        return strHout + ":" + strMin;
    }

    /**
     * 显示时间1
     *
     * @return Time
     */
    public String GetTimeString1() {
        // A zero sum marks the window as unset and yields an empty string; values are not padded,
        // so 8:30 to 17:00 prints "8:30  -  17:0".
        int temp = hour[0] + min[0] + hour[1] + min[1];
        String resultvalue;
        if (temp != 0) {
            resultvalue = String.valueOf(hour[0]) + ":"
                    + String.valueOf(min[0]) + "  -  "
                    + String.valueOf(hour[1]) + ":" + String.valueOf(min[1]);
        } else {
            resultvalue = "";
        }
        return resultvalue;
    }

    /**
     * 显示时间2
     *
     * @return Time
     */
    public String GetTimeString2() {
        // Same rule as GetTimeString1, for the window in indices 2 and 3.
        int temp = hour[2] + min[2] + hour[3] + min[3];
        String resultvalue;
        if (temp != 0) {
            resultvalue = String.valueOf(hour[2]) + ":"
                    + String.valueOf(min[2]) + "  -  "
                    + String.valueOf(hour[3]) + ":" + String.valueOf(min[3]);
        } else {
            resultvalue = "";
        }
        return resultvalue;
    }

    /**
     * 显示时间3
     *
     * @return Time
     */
    public String GetTimeString3() {
        // Same rule again, for indices 4 and 5.
        int temp = hour[4] + min[4] + hour[5] + min[5];
        String resultvalue;
        if (temp != 0) {
            resultvalue = String.valueOf(hour[4]) + ":"
                    + String.valueOf(min[4]) + "  -  "
                    + String.valueOf(hour[5]) + ":" + String.valueOf(min[5]);
        } else {
            resultvalue = "";
        }
        return resultvalue;
    }

    /**
     * 周
     */
    public String GetWeekString() {
        String resultvalue = "";
        // weeks[7] holds bit 0 and weeks[1] holds bit 6, so the checks run Sunday to Saturday and
        // weeks[0], the top bit, is never read. For week 0x41 the result is "Sun,Sat," with the
        // trailing comma kept; no set bits gives "".
        byte[] weeks = getBooleanArray(week);
        if (weeks[7] == 1) {
            resultvalue = resultvalue + WEEKEN[0] + ",";
        }
        if (weeks[6] == 1) {
            resultvalue = resultvalue + WEEKEN[1] + ",";
        }
        if (weeks[5] == 1) {
            resultvalue = resultvalue + WEEKEN[2] + ",";
        }
        if (weeks[4] == 1) {
            resultvalue = resultvalue + WEEKEN[3] + ",";
        }
        if (weeks[3] == 1) {
            resultvalue = resultvalue + WEEKEN[4] + ",";
        }
        if (weeks[2] == 1) {
            resultvalue = resultvalue + WEEKEN[5] + ",";
        }
        if (weeks[1] == 1) {
            resultvalue = resultvalue + WEEKEN[6] + ",";
        }

        return resultvalue;
    }

    /**
     * 星期转为bool类型
     */
    public byte[] getBooleanArray(byte b) {

        byte[] array = new byte[8];
        // Fills from the end, so array[7] gets the lowest bit and array[0] the highest. The shift
        // sign-extends negative bytes, but each bit is read before it is shifted out, so eight
        // passes still read all eight bits.
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

}
