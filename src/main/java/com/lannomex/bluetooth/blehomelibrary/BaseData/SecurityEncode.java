/*
 * Provides the library's frame masks, byte-order conversions, lock time conversion, MD5, GB2312
 * and hex text, and a MAC check, all as stateless static helpers. Every mask method feeds PrngKey,
 * which alone turns a seed into key bytes. The time methods are built from int2Byte, byteToInt2
 * and palm_swap32, so they depend on those byte orders staying as they are.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Byte helpers of the library and the frame masks.
 *
 * Byte order: int2Byte/long2Byte/byteToInt2/byteToShort are big-endian, palm_swap32 reverses the
 * four bytes, so int2Byte(palm_swap32(x)) is x little-endian on the wire; Short2Byte puts the low
 * byte first. Lock times are 4 bytes little-endian, seconds since 2015-01-01 00:00 (UTC+8).
 *
 * Masks: the callers XOR a 20-byte frame with the key the Prng* methods return (frame[1]^=k[0],
 * frame[19]^=k[1], frame[i]^=k[i] for i=2..18; byte 0 is never masked). The key is a xorshift32
 * keystream whose seed is built only from what masking leaves readable (byte 0 and the length),
 * so the key of the masked frame equals the key of the clear one and a second XOR restores it.
 * The home devices use another seed. PrngEncptyControl seeds from the two random bytes 0-1 that
 * the door control frame leaves clear.
 */
public class SecurityEncode {

    /** 2015-01-01 00:00 (UTC+8) */
    private static final long LOCK_TIME_START = 1420041600000L;

    /**
     * Each seed is one of these constants with frame[0] XORed into bits 8-15 and the frame length
     * (or, for the door control, frame[1]) XORed into the low bits. The constant therefore picks
     * the key family, and any two frames with the same byte 0 and length get the same key.
     */
    private static final int RENT_SEED = 0x5A3C0F00;
    private static final int HOME_SEED = 0x3CA5E100;
    private static final int CONTROL_SEED = 0x2B1D0000;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** 门锁数据帧的掩码（加密） */
    public static byte[] PrngEncpty(byte[] frame) {
        // Example: frame[0] = 0x12 and a 20-byte frame give the seed 0x5A3C0F00 ^ 0x1200 ^ 0x14 =
        // 0x5A3C1D14. The & 0xFF keeps a byte such as 0x85 from sign-extending into the upper
        // bits.
        return PrngKey(RENT_SEED ^ ((frame[0] & 0xFF) << 8) ^ frame.length, frame.length);
    }

    /** 门锁数据帧的掩码（解密），与 PrngEncpty 相同的密钥流 */
    public static byte[] PrngDecpty(byte[] frame) {
        return PrngKey(RENT_SEED ^ ((frame[0] & 0xFF) << 8) ^ frame.length, frame.length);
    }

    /** 家居设备数据帧的掩码（加密） */
    public static byte[] HomePrngEncpty(byte[] frame) {
        return PrngKey(HOME_SEED ^ ((frame[0] & 0xFF) << 8) ^ frame.length, frame.length);
    }

    /** 家居设备数据帧的掩码（解密） */
    public static byte[] HomePrngDecpty(byte[] frame) {
        return PrngKey(HOME_SEED ^ ((frame[0] & 0xFF) << 8) ^ frame.length, frame.length);
    }

    /** 门禁二维码帧的掩码，由未加密的随机字节 0-1 做种子 */
    public static byte[] PrngEncptyControl(byte[] frame) {
        // The length is not part of this seed, so only bytes 0 and 1 decide the key.
        return PrngKey(CONTROL_SEED ^ ((frame[0] & 0xFF) << 8) ^ (frame[1] & 0xFF), frame.length);
    }

    /** xorshift32 密钥流，每步取高字节 */
    private static byte[] PrngKey(int seed, int length) {
        byte[] key = new byte[length];
        int x = seed;
        for (int i = 0; i < length; i++) {
            // x is updated before each byte is taken, so key[0] already comes from one round of
            // shifts rather than from the raw seed; the shift amounts and the unsigned >>> must
            // stay as they are, or the same seed yields a different key.
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            key[i] = (byte) (x >>> 24);
        }
        return key;
    }

    /** 字符串的 MD5 摘要（16字节） */
    public static byte[] GetMD5CodeForByte(String text) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return md5.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] long2Byte(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Most significant byte first; for example, 0x0102L becomes {0,0,0,0,0,0,1,2}.
            result[i] = (byte) (value >>> (56 - i * 8));
        }
        return result;
    }

    public static byte[] int2Byte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** 低字节在前 */
    public static byte[] Short2Byte(short value) {
        // Unlike byteToShort, which reads big-endian: 0x1234 becomes {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    public static int palm_swap32(int value) {
        return Integer.reverseBytes(value);
    }

    public static int byteToInt2(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static short byteToShort(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    /** 锁的时间：4字节小端，自 2015-01-01 00:00 (UTC+8) 起的秒数 */
    public static Date BytearrayToDate(byte[] b) {
        // The & 0xFFFFFFFFL reads the count as unsigned, so values of 2^31 seconds and above are
        // not negative. Example: {0x10,0x0E,0,0} gives 0x100E0000, which swaps to 0xE10 = 3600,
        // one hour after the start.
        long seconds = palm_swap32(byteToInt2(b)) & 0xFFFFFFFFL;
        return new Date(LOCK_TIME_START + seconds * 1000);
    }

    /** 转成锁的时间（4字节小端秒数），早于起点时为0 */
    public static byte[] GetAnlcokTime(Date dt) {
        long seconds = LannomexProtocolOperate.calLastedTime(new Date(LOCK_TIME_START), dt);
        // The result of calLastedTime is cast to int and byte-swapped. For example, 3600 gives
        // {0x10,0x0E,0,0}, the inverse of BytearrayToDate.
        return int2Byte(palm_swap32((int) seconds));
    }

    public static String BytearrayToGB2312(byte[] b) {
        // trim removes every char up to U+0020, including NUL, so zero padding at the end of a
        // fixed-length field disappears.
        return new String(b, Charset.forName("GB2312")).trim();
    }

    /** 十六进制大写文本，无分隔符 */
    public static String byteToString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // Masking with 0x0F after the shift cancels the sign extension of negative bytes; for
            // example, (byte) 0xA5 gives "A5", and an empty array gives "".
            sb.append(HEX[(v >> 4) & 0x0F]).append(HEX[v & 0x0F]);
        }
        return sb.toString();
    }

    public static boolean VerifyMac(String mac) {
        // checkBluetoothAddress accepts only the 17-character, colon-separated form with uppercase
        // hex letters.
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
