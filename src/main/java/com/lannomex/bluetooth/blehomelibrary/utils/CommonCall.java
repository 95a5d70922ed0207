/*
 * Validates IPv4 dotted text and converts it to four bytes for the IoT address setting; call
 * isboolIp before the conversion, because the conversion does no checks.
 */
package com.lannomex.bluetooth.blehomelibrary.utils;

/**
 * IPv4 text helpers for the IoT address setting.
 */
public class CommonCall {

    /** 是否为 IPv4 地址（a.b.c.d，每段 0-255） */
    public static boolean isboolIp(String ip) {
        if (ip == null)
            return false;
        // The limit of -1 keeps empty trailing parts, so "1.2.3." gives four parts with an empty
        // last one and is rejected. The trim applies only to the ends of the whole string, not to
        // each part.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3)
                return false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9')
                    return false;
            }
            // Parts are at most three digits, so parseInt cannot overflow. Leading zeros such as
            // "010" pass.
            if (Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /** a.b.c.d 转成 4 字节 {a,b,c,d} */
    public static byte[] ipv4Address2BinaryArray(String ip) {
        // Values from 128 to 255 wrap to negative bytes with the same bits (255 becomes -1, that
        // is 0xFF). Fewer than four parts throw ArrayIndexOutOfBoundsException, and non-digits
        // throw NumberFormatException.
        String[] parts = ip.trim().split("\\.");
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) Integer.parseInt(parts[i]);
        }
        return result;
    }
}
