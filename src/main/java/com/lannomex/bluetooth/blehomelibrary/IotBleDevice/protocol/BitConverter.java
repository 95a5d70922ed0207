/*
 * Provides byte-order conversions for IoT frames as static methods with no state; the big-endian
 * writers, combined with palm_swap, also produce little-endian fields.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

/**
 * Big-endian conversions for the IoT frames; palm_swap reverses the byte order, so
 * int2Byte(palm_swap(x)) gives x little-endian.
 */
public class BitConverter {

    public static byte[] int2Byte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] short2Byte(short value) {
        // Big-endian, the opposite of SecurityEncode.Short2Byte: 0x1234 becomes {0x12, 0x34}.
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] long2Byte(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value >>> (56 - i * 8));
        }
        return result;
    }

    public static int palm_swap(int value) {
        return Integer.reverseBytes(value);
    }

    public static short palm_swap(short value) {
        // For example, 0x1234 becomes 0x3412.
        return Short.reverseBytes(value);
    }

    public static int byteArrayToInt(byte[] b) {
        // Only the first four bytes are read; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
