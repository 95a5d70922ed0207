/*
 * Static helpers for byte-order conversion, random strings and password digits, and date parsing.
 * The 2-byte and 8-byte encoding calls are delegated to the BLE library, while byteToLong is done
 * here.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's own byte, random-text and date helpers; byte2short and long2Byte pass to the BLE library's
 * BaseData.SecurityEncode (byteToShort, long2Byte).
 * Byte arrays are big-endian: byte[0] is the most significant byte.
 */
public class SecurityEncode {

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * 2字节转short, b[0]为高字节
     */
    public static short byte2short(byte[] b) {
        return com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode.byteToShort(b);
    }

    /**
     * 前8字节转long, b[0]为高字节
     */
    public static long byteToLong(byte[] b) {
        // Each step shifts in the next byte, and & 0xff stops a negative byte from sign-extending.
        // Eight 0xff bytes give -1. The array needs at least 8 bytes, and bytes after the eighth
        // are ignored.
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }

    /**
     * long转8字节, [0]为高字节
     */
    public static byte[] long2Byte(long value) {
        return com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode.long2Byte(value);
    }

    /**
     * 指定长度的随机字母数字串
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits; a length of 0
            // returns an empty string.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 6位随机数字开门密码
     */
    public static String GetRandomPass() {
        // Zero-padding keeps the length at six, so a draw of 4217 becomes "004217".
        return String.format("%06d", random.nextInt(1000000));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"转日期, 格式不符返回null
     */
    public static Date StrToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return format.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
