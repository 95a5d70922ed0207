/*
 * Runs each BleRentDevice job end to end against a RentLockStandIn registered with StandInRadio,
 * then checks both the reported callback and the state the lock object now holds. setUp builds a
 * fresh radio and a lock already set up with apartment key APART, admin password ADMIN, lock key
 * KEY, and building 1, floor 12, room 1203. It also builds a device whose callbacks go to a
 * Recorder. Most tests log in as admin, start one call that returns 0 when accepted, and take its
 * result through Recorder.await. The constants and static helpers here are shared with
 * BleRentDeviceErrorTest.
 */
package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScanCallback;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** BleRentDevice's jobs, run against a stand-in rent lock on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
// the library alone: the app's MainApplication is not needed
@Config(application = android.app.Application.class)
public class BleRentDeviceTest {

    static final String MAC = "C4:10:22:33:44:55";
    static final String APART = "A1000023";
    static final String ADMIN = "admin888";
    static final String KEY = "K00001203";

    /** Collects what BleRentDevice reports; its callbacks come from worker threads. */
    static class Recorder implements LannomexBleCallback {
        /**
         * Concurrent and copy-on-write collections and volatile flags let worker-thread callbacks
         * be read from the test thread while it polls; completions are keyed by call name, so a
         * repeat of the same call replaces the earlier value.
         */
        final Map<String, String> completed = new ConcurrentHashMap<String, String>();
        final List<BleError> errors = new CopyOnWriteArrayList<BleError>();
        final List<BlePrompt> prompts = new CopyOnWriteArrayList<BlePrompt>();
        volatile boolean logined;
        volatile boolean disconnected;

        @Override public void onCallError(String name, BleError error) { errors.add(error); }
        @Override public void onCallConnected(LannomexBleDeviceItem item) { }
        @Override public void onCallDisconnected(LannomexBleDeviceItem item) { disconnected = true; }
        @Override public void onCallLogined(LannomexBleDeviceItem item) { logined = true; }
        @Override public void onCallCompleted(String name, String value) { completed.put(name, value); }
        @Override public void onCallPrompt(String name, BlePrompt prompt) { prompts.add(prompt); }
        @Override public void onConnectTimeout(LannomexBleDeviceItem item) { }

        String await(final String name) {
            // Waits up to 4000 ms for this call's completion or any error; the wait's result is
            // not checked, so a timeout with no error returns null. Any error collected so far,
            // even from an earlier call, fails the test here.
            StandInRadio.idleUntil(() -> completed.containsKey(name) || !errors.isEmpty(), 4000);
            assertTrue(name + " errors " + errors, errors.isEmpty());
            return completed.get(name);
        }
    }

    Context context;
    StandInRadio radio;
    RentLockStandIn lock;
    BleRentDevice ble;
    Recorder rec;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        radio = new StandInRadio();
        lock = new RentLockStandIn(MAC, "1203", APART, ADMIN);
        lock.setLockKey(KEY);
        lock.setBuildingFloorRoom(1, 12, 1203);
        radio.add(lock);
        ble = new BleRentDevice(context, "_T", BluetoothAdapter.getDefaultAdapter());
        rec = new Recorder();
        ble.setLannomexBleCallback(rec);
    }

    static LannomexBleDeviceItem item(String mac) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = mac;
        item.name = "1203";
        return item;
    }

    void loginAdmin(String mac) {
        // A 0 return only means the connect was accepted; the login is confirmed later, when
        // onCallLogined sets rec.logined.
        assertEquals(0, ble.BleConnectForAdmin(item(mac), APART, ADMIN));
        assertTrue("admin login", StandInRadio.idleUntil(() -> rec.logined, 4000));
    }

    static Date day(int offset) {
        // Integer division drops the milliseconds, e.g. now = 1700000000123 ms with offset 1 gives
        // (1700000000 + 86400) * 1000 = 1700086400000. Tests compare these Dates for exact
        // equality after they pass through the lock, and the L keeps the multiplication in long
        // arithmetic.
        return new Date((System.currentTimeMillis() / 1000 + offset * 86400L) * 1000);
    }

    @Test
    public void scannedLockLogsInAndReportsItsInfo() throws Exception {
        final List<LannomexBleDeviceItem> seen = new CopyOnWriteArrayList<LannomexBleDeviceItem>();
        LannomexBleScan scan = new LannomexBleScan(context, "_SCAN", BluetoothAdapter.getDefaultAdapter());
        scan.setLannomexBleScanCallback(new LannomexBleScanCallback() {
            @Override public void onScanList(ArrayList<LannomexBleDeviceItem> list) { seen.addAll(list); }
            @Override public void onScanTimeout() { }
            @Override public void onCallError(BleError error) { }
        });
        scan.startScan(-1);
        assertTrue(StandInRadio.idleUntil(() -> !seen.isEmpty(), 2000));
        scan.stopScan();
        LannomexBleDeviceItem found = seen.get(0);
        assertEquals(MAC, found.mac);
        assertEquals("1203", found.name);
        // deviceType 1 and voltage 58 are what the lock advertises; the same voltage comes back in
        // the lock info below.
        assertEquals(1, found.deviceType);
        assertEquals(58, found.voltage);

        assertEquals(0, ble.BleConnectForAdmin(found, APART, ADMIN));
        assertTrue(StandInRadio.idleUntil(() -> rec.logined, 4000));
        assertEquals(0, ble.BleGetLockInfo_Admin());
        // The info result is '|'-separated: a first field expected to be 0, the voltage, the lock
        // clock as yyyy-MM-dd HH:mm:ss, and the version string.
        String[] info = rec.await("BleGetLockInfo_Admin").split("\\|");
        assertEquals("0", info[0]);
        assertEquals("58", info[1]);
        // the clock the login set, read back
        Date lockTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(info[2]);
        // The admin login set the lock clock, so the read-back time must lie within 60 s of now;
        // the raw field is shown on failure.
        assertTrue(info[2], Math.abs(lockTime.getTime() - System.currentTimeMillis()) < 60000);
        assertEquals("V2.1.0", info[3]);
    }

    @Test
    public void checkInAddsUserWithPasswordsAndValidity() throws Exception {
        loginAdmin(MAC);
        Date start = day(0);
        Date end = day(3);
        assertEquals(0, ble.BleCheckIn_Admin(KEY, new LockUser("张三", "138000", "1234", start, end)));
        assertEquals("1", rec.await("BleCheckIn_Admin"));

        RentLockStandIn.User user = lock.getUsers().get(0);
        assertEquals("张三", user.name);
        assertEquals("1234", user.doorPass);
        // The second LockUser argument is kept only as the first 12 of the 16 MD5 bytes, while the
        // third is kept as the plain door password.
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("138000"), 12), user.passMd5);
        assertEquals(start, user.validStart);
        assertEquals(end, user.validEnd);
    }

    @Test
    public void userListCarriesNamesDoorPassesAndValidity() {
        Date end = day(2);
        lock.addUser("李四", "1", "2468", day(0), end);
        lock.addUser("王五", "2", "", null, null);
        loginAdmin(MAC);
        assertEquals(0, ble.BleGetAllUserForAdmin(KEY));
        String json = rec.await("BleGetAllUserForAdmin");

        // The list arrives as JSON whose dates have second precision, so the end compares equal
        // only because day() dropped the milliseconds.
        List<LockUser> users = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                .fromJson(json, new TypeToken<List<LockUser>>() { }.getType());
        // Users come back in the order they were added; the second, added with an empty door
        // password and no validity dates, has id 2.
        assertEquals(2, users.size());
        assertEquals("李四", users.get(0).getUsername());
        assertEquals("2468", users.get(0).getOpenpass());
        assertEquals(end, users.get(0).getLimitedend());
        assertEquals("王五", users.get(1).getUsername());
        assertEquals(2, users.get(1).getUserid());
    }

    @Test
    public void openedDoorShowsInTheLog() {
        loginAdmin(MAC);
        assertEquals(0, ble.BleOpenDoor());
        rec.await("BleOpenDoor");
        assertEquals(1, lock.getLog().size());

        // index 2 is empty: skipped
        assertEquals(0, ble.BleGetLockLog(KEY, 1, 2));
        // Reading entries 1 to 2, with entry 2 empty, yields a single '|'-separated item whose
        // text begins with the admin phone-opening label.
        String logText = rec.await("BleGetLockLog");
        assertTrue(logText, logText.startsWith("手机开门--管理员,"));
        assertEquals(1, logText.split("\\|").length);
    }

    @Test
    public void newLockIsInitialisedAndDropped() {
        String newMac = "C4:10:22:33:44:99";
        // The test expects this lock to report isInitialised only after the init call; admin login
        // with APART and ADMIN still works on it.
        RentLockStandIn fresh = RentLockStandIn.awaitingInit(newMac, "LOCK-NEW");
        radio.add(fresh);
        loginAdmin(newMac);
        // Writes lock key, name, building 1, floor 13 and room 1305; the building byte is not read
        // back here.
        assertEquals(0, ble.BleInitLock_Admin("K00001305", "1305", (byte) 1, (byte) 13, (short) 1305));
        rec.await("BleInitLock_Admin");

        assertTrue(fresh.isInitialised());
        assertEquals("K00001305", fresh.getLockKey());
        assertEquals("1305", fresh.getName());
        assertEquals(13, fresh.getFloor());
        assertEquals(1305, fresh.getRoom());
        // After initialising, the library drops the link, so the test waits for
        // onCallDisconnected.
        assertTrue(StandInRadio.idleUntil(() -> rec.disconnected, 2000));
    }

    @Test
    public void buildingFloorRoomWrittenAndReadBack() {
        loginAdmin(MAC);
        assertEquals(0, ble.BleSetLockBuileFloor_Admin((byte) 5, (byte) 12, (short) 1208));
        rec.await("BleSetLockBuileFloor_Admin");
        assertEquals(0, ble.BleGetLockBuileFloor_Admin(KEY));
        // setUp gave room 1203, so reading 5|12|1208, in building|floor|room order, shows the
        // write replaced it.
        assertEquals("5|12|1208", rec.await("BleGetLockBuileFloor_Admin"));
    }

    @Test
    public void cardAddPromptsThenSucceedsAndClearRemovesIt() {
        int uid = lock.addUser("赵六", "1", "1111", null, null);
        loginAdmin(MAC);
        assertEquals(0, ble.BleAddCard((byte) uid));
        // The add first raises prompt 101, then completes with the success text; the lock then
        // holds one card for that user.
        assertEquals("卡片添加成功", rec.await("BleAddCard"));
        assertEquals(101, rec.prompts.get(0).getPromptCode());
        assertEquals(1, lock.getUsers().get(0).cards.size());

        assertEquals(0, ble.BleClearCard((byte) uid));
        rec.await("BleClearCard");
        assertTrue(lock.getUsers().get(0).cards.isEmpty());
    }

    @Test
    public void checkoutByIdRemovesTheUser() {
        int uid = lock.addUser("张三", "1", "1234", null, null);
        loginAdmin(MAC);
        assertEquals(0, ble.BleCheckoutForId_Admin(KEY, (byte) uid));
        rec.await("BleCheckoutForId_Admin");
        assertTrue(lock.getUsers().isEmpty());
    }

    @Test
    public void renewByNameMovesTheEnd() {
        lock.addUser("张三", "1", "1234", day(0), day(1));
        loginAdmin(MAC);
        Date newEnd = day(10);
        // Renewal matches the user by name and moves only the end; validEnd is compared exactly,
        // relying on day()'s whole seconds.
        assertEquals(0, ble.BleContinueForName_Admin(KEY, "张三", day(0), newEnd));
        rec.await("BleContinueForName_Admin");
        assertEquals(newEnd, lock.getUsers().get(0).validEnd);
    }

    @Test
    public void userPasswordSetsPhoneAndDoorPassword() throws Exception {
        int uid = lock.addUser("张三", "1", "1234", null, null);
        loginAdmin(MAC);
        // One password sets both the plain door password and the 12-byte MD5 prefix.
        assertEquals(0, ble.BleSetUserpassForAdmin((byte) uid, "5678"));
        rec.await("BleSetUserpassForAdmin");
        RentLockStandIn.User user = lock.getUsers().get(0);
        assertEquals("5678", user.doorPass);
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("5678"), 12), user.passMd5);
    }

    @Test
    public void romUpdateWithAShortLastSectionFinishes() {
        // two whole sections and a 44-byte tail, which goes out zero-padded
        byte[] rom = new byte[300];
        for (int i = 0; i < rom.length; i++) {
            // (byte)(i * 7) wraps, e.g. i = 40 gives 280 and stores 24. The pattern varies from
            // byte to byte, so a misplaced or reordered section shows as a mismatch; 300 = 2 × 128
            // + 44, so a section is 128 bytes.
            rom[i] = (byte) (i * 7);
        }
        loginAdmin(MAC);
        assertEquals(0, ble.BleStartUpdateRom(rom));
        // The transfer gets 8000 ms rather than await's 4000; the wait's result is unchecked, so a
        // timeout shows as the next assertion failing on null.
        StandInRadio.idleUntil(() -> rec.completed.containsKey("BleStartUpdateRom") || !rec.errors.isEmpty(), 8000);
        assertEquals("finish", rec.completed.get("BleStartUpdateRom"));
        // The image must equal the 300 bytes exactly, so the zero padding of the last section must
        // not appear in it.
        assertArrayEquals(rom, lock.getRomImage());
    }
}
