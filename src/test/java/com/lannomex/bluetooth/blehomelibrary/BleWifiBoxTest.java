package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.LannomexBleCallback;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Gateway setup and ROM update through BleWifiBox against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleWifiBoxTest {

    /**
     * Completions are keyed by call name, alongside the keys connected and error.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<String, Object>();
    private final WifiBoxStandIn standIn = new WifiBoxStandIn("C4:00:00:00:00:04", "GW-OLD", "89860412345678901234");
    private final StandInRadio radio = new StandInRadio();
    private BleWifiBox box;

    @Before
    public void setUp() {
        radio.add(standIn);
        box = new BleWifiBox(RuntimeEnvironment.getApplication());
        box.setLannomexBleCallback(new LannomexBleCallback() {
            public void onCallError(String name, BleError err) { results.put("error", err); }
            public void onCallConnected(LannomexBleDeviceItem item) { results.put("connected", item); }
            public void onCallDisconnected(LannomexBleDeviceItem item) { }
            public void onCallLogined(LannomexBleDeviceItem item) { }
            public void onCallCompleted(String name, String value) { results.put(name, value); }
            public void onCallPrompt(String name, BlePrompt prompt) { }
            public void onConnectTimeout(LannomexBleDeviceItem item) { }
        });
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = standIn.address();
        box.BleConnect(item);
        assertTrue(StandInRadio.idleUntil(() -> results.containsKey("connected"), 5000));
    }

    /** Whether a reply timeout is reported once the driver's threads have written and 6 s pass. */
    private boolean timesOut() throws InterruptedException {
        // A real sleep lets the driver's own threads finish their writes before the looper is
        // moved on.
        Thread.sleep(500);
        // Moves the main looper six seconds ahead so any pending reply timeout fires and records
        // an error.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return results.containsKey("error");
    }

    @Test
    public void gatewaySetupIsWrittenThenTheBoxRestarts() throws Exception {
        assertEquals(0, box.WriteGatewaySetup(8801, 77, (byte) 3, (byte) 5, (byte) 2, "127.0.0.1", "5683",
                "GW-3-5", "lannomex-ap", "pass1234", "backup-ap", "pass5678", (byte) 60));
        // Issued while the first write is still in flight, so it is refused with 1005.
        assertEquals(1005, box.WriteGatewaySetup(8801, 77, (byte) 3, (byte) 5, (byte) 2, "127.0.0.1", "5683",
                "GW-3-5", "lannomex-ap", "pass1234", "", "", (byte) 60));
        assertTrue(StandInRadio.idleUntil(() -> results.containsKey("WriteGatewaySetup"), 8000));

        // The box restarts exactly once after a setup.
        assertEquals(1, standIn.getRestarts());
        assertEquals(8801, standIn.getStorekey());
        assertEquals(77, standIn.getAuthNo());
        assertArrayEquals(new byte[]{3, 5, 2}, standIn.getBuildFloorChannel());
        assertEquals("127.0.0.1", standIn.getIp());
        assertEquals("5683", standIn.getPort());
        assertEquals("GW-3-5", standIn.getName());
        assertEquals("lannomex-ap", standIn.getSsid());
        assertEquals("pass1234", standIn.getPassword());
        assertEquals("backup-ap", standIn.getBackupSsid());
        assertEquals(60, standIn.getHeartbeat());
        assertEquals("8986041234567890", new String(box.nbCCID, 0, 16));
        // No error appears six seconds later, so no reply wait was left open.
        assertFalse(timesOut());
        // After the restart, a further write returns 1004.
        assertEquals(1004, box.WriteGatewaySetup(8801, 77, (byte) 3, (byte) 5, (byte) 2, "127.0.0.1", "5683",
                "GW-3-5", "lannomex-ap", "pass1234", "", "", (byte) 60));
    }

    @Test
    public void boxDroppingTheLinkLeavesItNotConnected() {
        // Taking the box off air must clear isConnect within 2 s.
        radio.remove(standIn);

        assertTrue(StandInRadio.idleUntil(() -> !box.isConnect(), 2000));
    }

    @Test
    public void romUpdateSendsEverySectionAndTheFileSum() throws Exception {
        // a tail shorter than a section, and a file shorter than a section
        for (int size : new int[]{300, 100}) {
            byte[] rom = new byte[size];
            for (int i = 0; i < rom.length; i++) {
                // Byte values wrap, e.g. i = 40 gives 280, stored as 24, so neighbouring bytes
                // differ and a misplaced section shows up in the comparison.
                rom[i] = (byte) (i * 7);
            }
            // Clears the previous pass's finish so the wait needs a new one.
            results.remove("BleRomupateStart");
            box.BleRomupateStart(rom);
            // The end of the update is reported as a completion with the value finish.
            assertTrue(StandInRadio.idleUntil(() -> "finish".equals(results.get("BleRomupateStart")), 8000));

            assertArrayEquals(rom, standIn.getRomImage());
        }
        assertFalse(timesOut());
    }
}
