package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.stubs.ble.EleClosetStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The e-closet driven through BleEleCloset against its stand-in; results come as broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleEleClosetTest {

    private static final byte[] CODE = "SYS-CODE-0001A".getBytes();
    private final Map<String, Intent> broadcasts = new ConcurrentHashMap<String, Intent>();
    private final EleClosetStandIn standIn = new EleClosetStandIn("C3:00:00:00:00:03", "ELE-1", CODE);
    private final StandInRadio radio = new StandInRadio();
    private BleEleCloset closet;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        radio.add(standIn);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastConst.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS);
        filter.addAction(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED);
        filter.addAction(BroadcastConst.ACTION_DEVICE_ERROR);
        filter.addAction(BroadcastConst.ACTION_DEVICE_DISCONNECTED);
        // Registered with the local broadcast manager of the same application context the driver
        // is given, so the driver's local broadcasts reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.put(intent.getAction(), intent);
            }
        }, filter);
        closet = new BleEleCloset(context);
    }

    /**
     * Expects BleConnectDevice to return 0, then waits up to 5 s until either verification
     * succeeded or an error came; callers check which one arrived. The third argument is echoed
     * back as the verify-success extra.
     */
    private void connect(byte[] code) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = standIn.address();
        assertEquals(0, closet.BleConnectDevice(item, code, "closet-7"));
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS)
                || broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_ERROR), 5000));
    }

    /**
     * Waits for a completion and removes it, so the next call's completion must arrive anew
     * instead of matching this one.
     */
    private Intent completed() {
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED), 5000));
        return broadcasts.remove(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED);
    }

    /**
     * The BleError travels under an extra keyed by the error action's own name; this returns its
     * numeric code.
     */
    private static int code(Intent error) {
        return BleErrors.code((BleError) error.getSerializableExtra(BroadcastConst.ACTION_DEVICE_ERROR));
    }

    @Test
    public void verifiedLinkTakesUserAndKeys() {
        connect(CODE);
        assertEquals("closet-7", broadcasts.get(BroadcastConst.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS)
                .getStringExtra(BroadcastConst.EXTRA_DATA));

        assertEquals(0, closet.ElePutKey(4, "王五", new ArrayList<EleLockkey>()));
        assertEquals("ElePutKey", completed().getStringExtra(BroadcastConst.EXTRA_DATA));
        assertEquals("王五", standIn.getUserName());

        Date start = new Date(System.currentTimeMillis() / 60000 * 60000);
        Date end = new Date(start.getTime() + 86400000L);
        ArrayList<EleLockkey> keys = new ArrayList<EleLockkey>();
        keys.add(new EleLockkey(301, null, start, end));
        keys.add(new EleLockkey(0, new byte[]{1, 2, 3, 4, 5, 6}, start, end));
        assertEquals(0, closet.ElePutKey(5, "李四", keys));
        // The first completion was removed by completed(), so this waits for this call's own
        // completion.
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED), 5000));

        assertEquals("ElePutKey", broadcasts.get(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED)
                .getStringExtra(BroadcastConst.EXTRA_DATA));
        assertEquals(5, standIn.getUserId());
        assertEquals("李四", standIn.getUserName());
        assertEquals(301, standIn.getKeys().get(0).lockCode);
        assertEquals(end, standIn.getKeys().get(0).end);
        assertTrue(Arrays.equals(new byte[]{1, 2, 3, 4, 5, 6}, standIn.getKeys().get(1).rule));

        radio.remove(standIn);
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_DISCONNECTED), 2000));
        assertEquals(1004, closet.EleGetKeyState());
    }

    @Test
    public void logsWhoseTimeBytesAddUpToZeroAreRead() {
        connect(CODE);
        // seconds 0x0C0000F4: the time bytes F4 00 00 0C add up to 0x100
        Date time = new Date(EleClosetStandIn.EPOCH_MILLIS + 0x0C0000F4L * 1000);
        // The clock is set before the opening is logged, so the log entry read back later carries
        // these time bytes.
        assertEquals(0, closet.BleSetLockTime(time));
        standIn.openLock(5, 301);
        ArrayList<EleLockkey> keys = new ArrayList<EleLockkey>();
        keys.add(new EleLockkey(301, null, time, new Date(time.getTime() + 86400000L)));
        assertEquals(0, closet.ElePutKey(5, "李四", keys));
        completed();

        // Asks for entries since a day before that time; the result comes under an extra named
        // after the call, not under EXTRA_DATA.
        assertEquals(0, closet.EleGetEleLog(new Date(time.getTime() - 86400000L)));
        assertFalse(completed().getStringExtra("EleGetEleLog").isEmpty());
        // a log read ends the link
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_DISCONNECTED), 2000));
        // Cleared so connect waits for a new verification instead of seeing the stale one from the
        // first link.
        broadcasts.clear();
        connect(CODE);
        assertEquals(0, closet.EleGetEleLockLog(1, 1));
        assertFalse(completed().getStringExtra("EleGetEleLockLog").isEmpty());
    }

    @Test
    public void romUpdateCompletesAndFreesTheCloset() {
        connect(CODE);
        // A tail shorter than a section, eight whole sections, one whole section, and a file
        // shorter than a section.
        for (int size : new int[]{300, 1024, 128, 100}) {
            // With 128-byte sections: 300 = 2 × 128 + 44, 1024 = 8 × 128, 128 = 1 × 128, and 100
            // is less than one section.
            byte[] rom = new byte[size];
            // The fill byte differs per size (300 gives 5, 1024 gives 17, 128 gives 3, 100 gives
            // 2), so an image left from the previous pass fails the comparison.
            Arrays.fill(rom, (byte) (size / 64 + 1));
            // Drops the previous pass's completion so the wait below sees only this pass.
            broadcasts.remove(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED);
            assertEquals(0, closet.EleStartUpdateRom(rom));
            assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED), 8000));

            assertEquals("EleStartUpdateRom", broadcasts.get(BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED)
                    .getStringExtra(BroadcastConst.EXTRA_DATA));
            assertTrue(Arrays.equals(rom, standIn.getRomImage()));
        }
        // After the updates the closet is free again on the same link, so a key-state read returns
        // 0.
        assertEquals(0, closet.EleGetKeyState());
    }

    @Test
    public void wrongSystemCodeIsRefusedAndTheLinkDropped() {
        connect("SYS-CODE-9999Z".getBytes());

        // The refusal arrives as error code 2020, and no verify-success broadcast is sent.
        assertEquals(2020, code(broadcasts.get(BroadcastConst.ACTION_DEVICE_ERROR)));
        assertNull(broadcasts.get(BroadcastConst.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS));
        assertTrue(StandInRadio.idleUntil(() -> broadcasts.containsKey(BroadcastConst.ACTION_DEVICE_DISCONNECTED), 2000));
        assertEquals(1004, closet.EleGetKeyState());
    }
}
