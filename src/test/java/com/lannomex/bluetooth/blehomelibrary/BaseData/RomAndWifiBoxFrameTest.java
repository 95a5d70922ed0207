/*
 * Checks frames the library writes without a mask: 0x99 ROM update frames from RomProtocolOperate
 * and 0xAA Wi-Fi box frames from LannomexWifiBoxOperate. Multi-byte ROM fields are checked low
 * byte first at fixed offsets. Both kinds end in a checksum at byte 19 over bytes 1 to 18,
 * recomputed by sum.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Unmasked 0x99 ROM frames and 0xAA Wi-Fi box frames as the library writes them. */
@RunWith(RobolectricTestRunner.class)
// the library alone: the app's MainApplication is not compiled with it
@Config(application = android.app.Application.class)
public class RomAndWifiBoxFrameTest {

    /**
     * Adds the bytes as unsigned values over an inclusive range and keeps the low 8 bits, so the
     * result compares with frame[19] & 0xFF.
     */
    private static int sum(byte[] frame, int from, int to) {
        int s = 0;
        for (int i = from; i <= to; i++) {
            s += frame[i] & 0xFF;
        }
        return s & 0xFF;
    }

    @Test
    public void romFramesCarryLittleEndianFields() {
        byte[] start = RomProtocolOperate.SendCommandRomUpdateStart(0x00012345);
        // The size 0x00012345 is written low byte first at bytes 5 to 8 as 45 23 01 00.
        assertArrayEquals(new byte[]{(byte) 0x99, 0, 0, (byte) 0x81, (byte) 0xF0, 0x45, 0x23, 0x01, 0x00},
                Arrays.copyOf(start, 9));
        assertEquals(sum(start, 1, 18), start[19] & 0xFF);

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5C);
        byte[] data = RomProtocolOperate.SendCommandRomUpdateData(0x0102, block);
        // Block index 0x0102 is written low byte first at bytes 1 and 2, followed by the 16-byte
        // block at 3 to 18.
        assertEquals(0x02, data[1]);
        assertEquals(0x01, data[2]);
        assertArrayEquals(block, Arrays.copyOfRange(data, 3, 19));
        assertEquals(sum(data, 1, 18), data[19] & 0xFF);

        byte[] verify = RomProtocolOperate.SendCommandRomSectionVerify(9, 16, 0x0A0B0C0D);
        // 9 and 16 are written as 2-byte little-endian values and 0x0A0B0C0D as a 4-byte one at
        // bytes 9 to 12.
        assertArrayEquals(new byte[]{(byte) 0x82, (byte) 0xF2, 9, 0, 16, 0, 0x0D, 0x0C, 0x0B, 0x0A},
                Arrays.copyOfRange(verify, 3, 13));
    }

    @Test
    public void wifiBoxFrameLayoutAndOversizeField() {
        byte[] ssid = "lannomex-ap".getBytes();
        byte[] frame = LannomexWifiBoxOperate.SendCommandSetWifiSSID(ssid).ToTargetDevice();
        assertEquals((byte) 0xAA, frame[0]);
        assertEquals(0x14, frame[1]);
        // A length byte comes before the SSID bytes.
        assertEquals(ssid.length, frame[2]);
        assertArrayEquals(ssid, Arrays.copyOfRange(frame, 3, 3 + ssid.length));
        assertEquals(sum(frame, 1, 18), frame[19] & 0xFF);

        // A 17-byte field makes the builder return null instead of a frame.
        assertNull(LannomexWifiBoxOperate.SendCommandSetWifiSSID(new byte[17]));
    }
}
