/*
 * Builds the card machine's apartment frame with BleCardMachineOperate and checks its 20-byte
 * layout: the 0xAA start byte, the command byte, a length byte, the apartment bytes from offset 3,
 * and a byte checksum over bytes 1 to 18 at byte 19.
 */
package com.lannomex.bluetooth.blehomelibrary.BleCardMachine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The card machine's apartment frame as BleCardMachineOperate builds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleCardMachineOperateTest {

    @Test
    public void apartFrameCarriesTheNumberUnderTheWriteMark() {
        byte[] apart = "A10086".getBytes();
        byte[] frame = BleCardMachineOperate.SendCommandSetWifiApart(apart).ToTargetDevice();

        assertEquals(20, frame.length);
        assertEquals((byte) 0xAA, frame[0]);
        // write 0x32: only its low nibble survives the shift, then mark 1
        assertEquals(0x21, frame[1]);
        assertEquals(apart.length, frame[2]);
        assertArrayEquals(apart, Arrays.copyOfRange(frame, 3, 3 + apart.length));
        int sum = 0;
        // The sum runs over unsigned bytes, and the cast to byte keeps only its low 8 bits, as the
        // frame stores it.
        for (int i = 1; i < 19; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals((byte) sum, frame[19]);
    }
}
