/*
 * Checks lock command frames from LannomexProtocolOperate by unmasking them as the devices do and
 * reading the fields back with the same SecurityEncode helpers the readers use. Rent frames take
 * their key from PrngDecpty and home frames from HomePrngDecpty. Each test builds a frame, derives
 * the key from the sent bytes, runs unmask, then compares the header, payload and checksum. The
 * time test swaps the default time zone and restores it in finally, so later tests run in the
 * original zone.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** Lock frames built by LannomexProtocolOperate, masked on the way out and unmasked as the devices read them. */
@RunWith(RobolectricTestRunner.class)
// the library alone: the app's MainApplication is not compiled with it
@Config(application = android.app.Application.class)
public class LannomexProtocolFrameTest {

    /** The XOR the device classes apply in ProcessReceiveData. */
    private static byte[] unmask(byte[] frame, byte[] key) {
        // Works on a copy so the sent array stays masked for later comparisons.
        byte[] out = frame.clone();
        // Byte 0 is never XOR-ed, which is why sent[0] still reads 0xAA. Bytes 1 and 19 use key[0]
        // and key[1], and bytes 2 to 18 use the key byte at the same index, so frames need 20
        // bytes and keys at least 19.
        out[1] ^= key[0];
        out[19] ^= key[1];
        for (int i = 2; i < 19; i++) {
            out[i] ^= key[i];
        }
        return out;
    }

    @Test
    public void validityFrameRoundTripsThroughRentMask() {
        Date start = new Date(1500000000000L);
        Date end = new Date(1600000000000L);
        byte[] sent = LannomexProtocolOperate.SendCommandSetVerifyTime((byte) 3, start, end).ToTargetDevice();

        byte[] clear = unmask(sent, SecurityEncode.PrngDecpty(sent));
        assertEquals((byte) 0xAA, sent[0]);
        // A masked frame equal to its unmasked form would mean the mask changed nothing.
        assertFalse(Arrays.equals(sent, clear));
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x5A, 0x02, 0x40, 3, (byte) 0x80}, Arrays.copyOf(clear, 6));
        assertEquals((byte) 0xA5, clear[19]);
        // read back as BleRentDevice reads a user's validity (11/40 reply, same layout)
        byte[] frameData = Arrays.copyOfRange(clear, 4, 18);
        assertEquals(start, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frameData, 2, 6)));
        assertEquals(end, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frameData, 6, 10)));
        // The checksum at byte 18 is recomputed over command 0x02/0x40 and the same payload; byte
        // 19 holds the fixed 0xA5 tail.
        assertEquals(new LannomexProtocol((byte) 0x02, (byte) 0x40, frameData).CheckSum(), clear[18]);
    }

    @Test
    public void buildFloorAndLoginCarryWhatTheReaderTakes() throws Exception {
        LannomexProtocol bfl = LannomexProtocolOperate.SendCommandWriteLockBuildFloor((byte) 2, (byte) 7, (short) 1203);
        byte[] clear = unmask(bfl.ToTargetDevice(), SecurityEncode.PrngDecpty(bfl.ToTargetDevice()));
        // BleRentDevice reads the room as byteToShort({b3, b2})
        assertEquals(1203, SecurityEncode.byteToShort(new byte[]{clear[7], clear[6]}));
        assertEquals(2, clear[4]);
        assertEquals(7, clear[5]);

        byte[] login = LannomexProtocolOperate.SendCommandLogin((byte) 0xFA, "123456").ToTargetDevice();
        clear = unmask(login, SecurityEncode.PrngDecpty(login));
        assertEquals((byte) 0xFA, clear[4]);
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest("123456".getBytes("UTF-8"));
        // Bytes 6 to 17 hold the first 12 bytes of the password's MD5 over its UTF-8 bytes, not
        // the password itself.
        assertArrayEquals(Arrays.copyOf(md5, 12), Arrays.copyOfRange(clear, 6, 18));
    }

    @Test
    public void homeFramesUseTheirOwnKeystream() {
        Date now = new Date(1700000000000L);
        byte[] sent = LannomexProtocolOperate.SendCommandHomeTime(now);

        // Home frames unmask only with their own keystream.
        byte[] clear = unmask(sent, SecurityEncode.HomePrngDecpty(sent));
        assertEquals(0x03, clear[2]);
        assertEquals(0x01, clear[3]);
        assertEquals(now, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(clear, 4, 8)));

        // The same frame under the rent keystream gives different bytes, so the two key functions
        // are not interchangeable.
        byte[] wrong = unmask(sent, SecurityEncode.PrngDecpty(sent));
        assertFalse(Arrays.equals(clear, wrong));
        // The rent time command, unmasked with the rent key, must give the same clear frame as the
        // home one.
        assertArrayEquals(clear, unmask(LannomexProtocolOperate.SendCommandTime(now),
                SecurityEncode.PrngDecpty(LannomexProtocolOperate.SendCommandTime(now))));
    }

    @Test
    public void lockTimeReadsBackAsSentOnAPhoneOutsideUtc8() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date now = new Date(1714528800000L);
            byte[] sent = LannomexProtocolOperate.SendCommandTime(now);
            byte[] clear = unmask(sent, SecurityEncode.PrngDecpty(sent));
            // read back as the lock info reads the 11/01 reply: bytes reversed, then byteToInt2
            int secs = SecurityEncode.byteToInt2(new byte[]{clear[7], clear[6], clear[5], clear[4]});
            assertEquals(now.getTime(), LannomexProtocolOperate.callSumTime(secs));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void logEntryNameIsReadFromItsPayload() throws Exception {
        // 11/30 reply: [0] type 0x11 (phone, name follows), [1..4] time, [5..13] the name
        byte[] payload = new byte[14];
        // The name's GB2312 bytes are followed by zero bytes up to the payload's end, and
        // getLogUserName must return the name without them.
        payload[0] = 0x11;
        byte[] name = "张三".getBytes("GB2312");
        System.arraycopy(name, 0, payload, 5, name.length);
        assertEquals("张三", new LannomexProtocol((byte) 0x11, (byte) 0x30, payload).getLogUserName());
    }
}
