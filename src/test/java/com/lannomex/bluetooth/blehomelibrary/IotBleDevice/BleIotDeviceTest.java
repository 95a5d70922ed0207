package com.lannomex.bluetooth.blehomelibrary.IotBleDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleIotProtocol;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleIotSendCommand;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol.BleMessageDecoder;
import com.lannomex.bluetooth.stubs.ble.IotLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The IoT lock driven through BleIotDevice against its stand-in, over the native cipher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleIotDeviceTest {

    private static final String MAC = "C1:00:00:00:00:01";
    private final Map<String, Object> results = new ConcurrentHashMap<String, Object>();
    private StandInRadio radio;
    private BleIotDevice iot;

    @Before
    public void setUp() {
        radio = new StandInRadio();
        iot = new BleIotDevice(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter());
        iot.setLannomexIotBleCallback(new LannomexIotBleCallback() {
            public void onCallConnected(LannomexBleDeviceItem item) { results.put("connected", item); }
            public void onConnectTimeout(LannomexBleDeviceItem item) { }
            public void onCallDisconnected(LannomexBleDeviceItem item) { results.put("disconnected", item); }
            public void onCallCompleted(String name, String value) { results.put(name, value); }
            public void onCallError(String name, BleError err) { results.put("error", err); }
            public void onCallPrompt(String name, BlePrompt prompt) { }
        });
    }

    /**
     * Returns once either connected or an error is reported, so callers still check which one it
     * was.
     */
    private boolean connect(IotLockStandIn lock) {
        radio.add(lock);
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = lock.address();
        iot.BleConnect(item);
        return StandInRadio.idleUntil(() -> results.containsKey("connected") || results.containsKey("error"), 5000);
    }

    private boolean await(String key) {
        return StandInRadio.idleUntil(() -> results.containsKey(key), 5000);
    }

    @Test
    public void connectOpenOnCipheredLinkAndReadLog() {
        IotLockStandIn lock = new IotLockStandIn(MAC, "IOT101", 8801, 77, 3, 5, 0x12345678);
        lock.setCiphered(true);
        iot.setAuthInfo((byte) 3, (byte) 5, 8801, 77, 0, "", 0);

        assertTrue(connect(lock));
        assertTrue(results.containsKey("connected"));
        assertTrue(iot.isEncrypt);
        assertEquals(String.valueOf(0x12345678), iot.iottag);

        lock.setVoltage(33);
        iot.BleSendHeartbeat();
        assertTrue(await("BleSendHeartbeat"));
        assertEquals(33, (int) iot.getDeviceVol());

        iot.BleWriteWifiinfo("ssid1,pass1");
        assertTrue(await("BleWriteWifiinfo"));
        assertEquals("ssid1,pass1", lock.getWifi());

        iot.BleOpenDoor("张三");
        assertTrue(await("BleOpenDoor"));
        assertEquals("张三", lock.getLog().get(0).name);

        iot.BleGetOpenLog(1);
        assertTrue(await("BleGetOpenLog"));
        String json = (String) results.get("BleGetOpenLog");
        // The open-log JSON has log id 1, the name passed to BleOpenDoor, and open type code 17.
        assertTrue(json, json.contains("\"logid\":1") && json.contains("张三") && json.contains("\"opentypecode\":17"));
    }

    @Test
    public void newLockTakesBuildingFloorFromAuthInfoAndKeyAndGatewayFromTheCall() {
        IotLockStandIn lock = IotLockStandIn.awaitingInit(MAC, "IOTNEW", 0x00000A0B);
        // Set before connecting, because without it the driver refuses a lock awaiting init, as
        // the next test shows.
        iot.isInit = true;
        iot.setAuthInfo((byte) 2, (byte) 4, 8801, 77, 0, "", 0);

        assertTrue(connect(lock));
        iot.BleWriteBFL(1203, (short) 5683, "127.0.0.1");
        assertTrue(await("BleWriteBFL"));

        // Six-digit zero-padded fields: build 2, floor 4, lock key 1203, port 5683, and the tag
        // 0x0A0B = 10 × 256 + 11 = 2571.
        assertEquals("000002,000004,001203,005683,002571", results.get("BleWriteBFL"));
        assertEquals(2, lock.getBuild());
        assertEquals(4, lock.getFloor());
        assertEquals(1203, lock.getLockKey());
        assertEquals(5683, lock.getPort());
        assertEquals("127.0.0.1", lock.getIp());
        // The store key comes from setAuthInfo rather than the call, and isInit is cleared after
        // success.
        assertEquals(8801, lock.getStorekey());
        assertFalse(iot.isInit);
    }

    @Test
    public void lockAwaitingInitIsRefusedUnlessInitIsSet() throws Exception {
        // isInit is left false, so connect returns on the error.
        assertTrue(connect(IotLockStandIn.awaitingInit(MAC, "IOTNEW", 1)));

        assertFalse(results.containsKey("connected"));
        // The result is error 1010 instead of connected, and the link is then dropped.
        assertEquals(1010, code((BleError) results.get("error")));
        assertTrue(StandInRadio.idleUntil(() -> !iot.isConnect(), 2000));
    }

    @Test
    public void wrongAuthNumberIsRefusedWithTheLockCode() throws Exception {
        IotLockStandIn lock = new IotLockStandIn(MAC, "IOT101", 8801, 77, 3, 5, 9);
        // Auth number 78 against the lock's 77.
        iot.setAuthInfo((byte) 3, (byte) 5, 8801, 78, 0, "", 0);

        assertTrue(connect(lock));
        iot.BleOpenDoor("张三");
        assertTrue(await("error"));

        // The lock's own refusal code 0x0C is passed through, and nothing is logged as opened.
        assertEquals(0x0C, code((BleError) results.get("error")));
        assertTrue(lock.getLog().isEmpty());
    }

    @Test
    public void callBeforeTheFirstReplyBuildsItsFrameAndReportsNoLink() throws Exception {
        iot.setAuthInfo((byte) 3, (byte) 5, 8801, 77, 0, "", 0);

        // Called with no connection: the frame is still built and returned, starting with 0x7A.
        byte[] frame = iot.BleGetNBmodelInfo();

        assertEquals(0x7A, frame[0]);
        assertTrue(await("error"));
        // Sending then fails with 1001.
        assertEquals(1001, code((BleError) results.get("error")));
    }

    @Test
    public void romUpdateOfAFileShorterThanASection() {
        IotLockStandIn lock = new IotLockStandIn(MAC, "IOT101", 8801, 77, 3, 5, 9);
        iot.setAuthInfo((byte) 3, (byte) 5, 8801, 77, 0, "", 0);
        assertTrue(connect(lock));

        byte[] rom = new byte[100];
        Arrays.fill(rom, (byte) 0x3C);
        iot.BleRomupateStart(rom);
        assertTrue(StandInRadio.idleUntil(() -> "finish".equals(results.get("BleRomupateStart")), 8000));
        assertArrayEquals(rom, lock.getRomImage());
    }

    @Test
    public void decoderGivesEveryFrameOfTheNotificationsAndEachReadsBackAsSent() throws Exception {
        byte[] one = BleIotSendCommand.Heartbeat().OutputData();
        byte[] two = BleIotSendCommand.getNbmodelData(8801, "9", 77, (byte) 3, (byte) 5).OutputData();
        // Both frames back to back, as one byte stream.
        byte[] both = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        final List<BleIotProtocol> frames = new ArrayList<BleIotProtocol>();
        BleMessageDecoder decoder = new BleMessageDecoder();
        // Each complete frame is added to the list as soon as it is decoded.
        decoder.setBleDecoderCallback(frames::add);
        // 20-byte notifications: the second holds the end of one frame and the start of the next
        for (int i = 0; i < both.length; i += 20) {
            decoder.writeBleData(Arrays.copyOfRange(both, i, Math.min(both.length, i + 20)));
        }

        // Exactly two frames come out, each re-encoding to the bytes it was built from, so no
        // partial frame is reported early.
        assertEquals(2, frames.size());
        assertArrayEquals(one, frames.get(0).OutputData());
        assertArrayEquals(two, frames.get(1).OutputData());
    }
}
