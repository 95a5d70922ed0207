/*
 * Builds a door-control QR string and, since nothing decodes it, undoes the mask by hand to check
 * each field at its fixed offset. The text is Base64-decoded into a 44-byte frame and XOR-ed from
 * byte 2 on with the key from PrngEncptyControl. The frame is then read as fields, each after a
 * fixed byte: the key, the user name, the four flag bytes, the start and end times, a trailing
 * byte and a byte checksum.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/** The door-control QR text read back through the control mask (the tree has no decoder). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccessDoorControlTest {

    @Test
    public void qrTextCarriesKeyUserFloorsAndTimes() {
        Date start = new Date(1700000000000L);
        // End is 86400000 ms, one day, after start.
        Date end = new Date(1700086400000L);
        String qr = AccessDoorControl.GetQRCodeString("APARTKEY0001", "Admin", start, end, (byte) 1, (byte) -1, (byte) 2, (byte) 9);

        byte[] frame = Base64.decode(qr, Base64.DEFAULT);
        assertEquals(44, frame.length);
        // The key is derived from the masked frame itself; bytes 0 and 1 stay masked because the
        // loop starts at 2.
        byte[] key = SecurityEncode.PrngEncptyControl(frame);
        for (int i = 2; i < frame.length; i++) {
            frame[i] ^= key[i];
        }
        assertArrayEquals(new byte[]{0x26, 0x1C}, Arrays.copyOfRange(frame, 2, 4));
        assertEquals("APARTKEY0001", new String(frame, 4, 12));
        assertEquals(0x29, frame[16]);
        assertEquals("Admin", new String(frame, 17, 5));
        // The four byte arguments appear in call order, with (byte) -1 read back as -1.
        assertArrayEquals(new byte[]{0x34, 1, -1, 2, 9, 0x44}, Arrays.copyOfRange(frame, 26, 32));
        assertEquals(start, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frame, 32, 36)));
        assertEquals(0x54, frame[36]);
        assertEquals(end, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frame, 37, 41)));
        assertEquals((byte) 0xF1, frame[41]);
        // Summing into a byte wraps modulo 256 exactly as the stored checksum does, over bytes 2
        // to 40.
        byte sum = 0;
        for (int i = 2; i < 41; i++) {
            sum += frame[i];
        }
        assertEquals(sum, frame[42]);
    }
}
