/*
 * Exercises the rest of BleRentDevice's calls against a RentLockStandIn with its own apartment
 * key, admin password and lock key. Every callback becomes one string in a blocking queue: 'done
 * <call> <value>', 'error <call> <code>', 'logined' or 'disconnected'. next() takes these one at a
 * time, so each test asserts the exact sequence of events, and an unexpected extra event shifts
 * every later check. Synchronous returns are checked too: 0 for an accepted call, 1005 while
 * another call is pending, and 1006 after a refused login.
 */
package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/** The rent-lock calls the app leaves unused, run against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RentDeviceLibraryCallsTest {

    private static final String APART = "APT000000001";
    private static final String ADMIN_PASS = "admin888";
    private static final String KEY = "LK0000000001";

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private RentLockStandIn lock;
    private BleRentDevice device;
    private LannomexBleDeviceItem item;

    @Before
    public void setUp() {
        StandInRadio radio = new StandInRadio();
        lock = new RentLockStandIn("C0:11:22:33:44:55", "101", APART, ADMIN_PASS);
        lock.setLockKey(KEY);
        radio.add(lock);
        item = new LannomexBleDeviceItem();
        // The item carries only the lock's address, unlike BleRentDeviceTest's item, which also
        // sets a name.
        item.mac = lock.address();
        device = new BleRentDevice(RuntimeEnvironment.getApplication(), "T", BluetoothAdapter.getDefaultAdapter());
        device.setLannomexBleCallback(new LannomexBleCallback() {
            public void onCallError(String name, BleError error) { events.add("error " + name + " " + code(error)); }
            public void onCallConnected(LannomexBleDeviceItem i) { }
            public void onCallDisconnected(LannomexBleDeviceItem i) { events.add("disconnected"); }
            public void onCallLogined(LannomexBleDeviceItem i) { events.add("logined"); }
            public void onCallCompleted(String name, String value) { events.add("done " + name + " " + value); }
            public void onCallPrompt(String name, BlePrompt prompt) { }
            public void onConnectTimeout(LannomexBleDeviceItem i) { }
        });
    }

    @Test
    public void adminFindsRenewsAndChecksOutUsers() {
        Date start = new Date(1700000000000L);
        Date end = new Date(1800000000000L);
        lock.addUser("张三", "p1", "1111", null, null);
        int lisi = lock.addUser("李四", "p2", "2222", null, null);
        connectAdmin();

        assertEquals(0, device.BleSearchUserForAdmin(KEY, "李四"));
        // A search completes with the found user's id as its value; the calls after it complete
        // with an empty value, hence the trailing space.
        assertEquals("done BleSearchUserForAdmin " + lisi, next());
        device.BleContinueForId_Admin(KEY, (byte) lisi, start, end);
        assertEquals("done BleContinueForId_Admin ", next());
        // Index 1 is 李四, added second; renewal by id moved its end.
        assertEquals(end, lock.getUsers().get(1).validEnd);
        device.BleCheckoutForName_Admin(KEY, "张三");
        assertEquals("done BleCheckoutForName_Admin ", next());
        // Checking 张三 out by name leaves 李四 at index 0.
        assertEquals("李四", lock.getUsers().get(0).name);
        device.BleClearAllUser_Admin(KEY);
        assertEquals("done BleClearAllUser_Admin ", next());
        assertTrue(lock.getUsers().isEmpty());
    }

    @Test
    public void adminSetsUpTheLockWithoutAName() {
        Date clock = new Date(1714528800000L);
        connectAdmin();

        // A null name is passed; the lock's name is checked only after the rename below.
        device.BleInitLockNoname_Admin("LK0000000002", null, (byte) 3, (byte) 12, (short) 1203);
        assertEquals("done BleInitLockNoname_Admin ", next());
        // Reading with LK0000000002 works only because the init replaced KEY with it.
        device.BleGetLockBuileFloor_Admin("LK0000000002");
        assertEquals("done BleGetLockBuileFloor_Admin 3|12|1203", next());
        device.BleSetLockTime_Admin(clock);
        assertEquals("done BleSetLockTime_Admin ", next());
        device.BleOpenDoor("王五");
        assertEquals("done BleOpenDoor ", next());
        assertEquals("王五", lock.getLog().get(0).name);
        // The clock is compared with 10 s of slack rather than exactly.
        assertTrue(Math.abs(lock.getTime().getTime() - clock.getTime()) < 10000);
        device.BleUpdateBleName_Admin("B3-1203");
        // the library drops the link before it reports the rename
        assertEquals(new HashSet<String>(Arrays.asList("done BleUpdateBleName_Admin ", "disconnected")),
                new HashSet<String>(Arrays.asList(next(), next())));
        assertEquals("B3-1203", lock.getName());
        // The rename leaves the key set by the init in place.
        assertEquals("LK0000000002", lock.getLockKey());
    }

    @Test
    public void userLogsInAndSetsOwnPasswordsAndClock() throws Exception {
        Date clock = new Date(1714528800000L);
        int id = lock.addUser("张三", "p1", "1111", null, null);
        // Logs in as 张三 with p1, the second argument given to addUser, plus the apartment and lock
        // keys.
        device.BleConnectForUser(item, APART, KEY, "张三", "p1");
        assertEquals("logined", next());

        device.BleSetPassForUser("p2");
        assertEquals("done BleSetPassForUser ", next());
        device.BleSetOpenDoorPass("2468");
        assertEquals("done BleSetOpenDoorPass ", next());
        // No completion event is taken for BleSetLockTime; instead the test polls up to 5 s for
        // the lock clock to come within 10 s of the set time.
        assertEquals(0, device.BleSetLockTime(clock));
        assertTrue(StandInRadio.idleUntil(() -> Math.abs(lock.getTime().getTime() - clock.getTime()) < 10000, 5000));
        RentLockStandIn.User user = lock.getUsers().get(0);
        assertEquals(id, user.id);
        assertEquals("2468", user.doorPass);
        // BleSetPassForUser changed only the MD5 prefix and BleSetOpenDoorPass only the plain door
        // password; the user keeps its id.
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("p2"), 12), user.passMd5);
    }

    @Test
    public void accessControlConnectsWithTheApartmentKeyOnly() {
        // a call made on the connected broadcast waits for the login running meanwhile
        final int[] onConnected = {-1};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Unregistering first limits the receiver to a single call even if the action is
                // broadcast again.
                LocalBroadcastManager.getInstance(c).unregisterReceiver(this);
                onConnected[0] = device.BleOpenDoor();
            }
        }, new IntentFilter("com.lannomex.ACTION_DEVICE_CONNECTEDT"));
        device.BleConnectForAccessControl(item, APART);
        assertEquals("logined", next());
        // 1005 is the refusal of a call made while the login is still running.
        assertEquals(1005, onConnected[0]);
        // Name 东门, then bytes 2 and 1 and room 7; only the name and room are checked.
        device.BleInitAccessControl("东门", (byte) 2, (byte) 1, (short) 7);
        assertEquals("done BleInitAccessControl ", next());
        assertEquals("东门", lock.getName());
        assertEquals(7, lock.getRoom());
    }

    @Test
    public void romUpdateOfWholeSectionsFinishes() {
        byte[] rom = new byte[256];
        for (int i = 0; i < rom.length; i++) {
            rom[i] = (byte) (i * 7);
        }
        connectAdmin();
        device.BleStartUpdateRom(rom);
        // 256 bytes is exactly two sections, so no padded tail is sent.
        assertEquals("done BleStartUpdateRom finish", next());
        assertArrayEquals(rom, lock.getRomImage());
        // The clear is accepted right after the update, so the device is no longer busy and the
        // link is still up.
        assertEquals(0, device.BleClearAllUser_Admin(KEY));
        assertEquals("done BleClearAllUser_Admin ", next());
    }

    @Test
    public void refusedAdminLoginReportsError() {
        device.BleConnectForAdmin(item, APART, "wrong");
        // The refused login is reported under BleLoginLockForAdmin, not under the connect call's
        // name, and afterwards an admin call returns 1006 at once.
        assertEquals("error BleLoginLockForAdmin 2001", next());
        assertEquals(1006, device.BleClearAllUser_Admin(KEY));
    }

    @Test
    public void busyUntilTheSearchEndsThenUnknownNameAndFailedDeleteReport() {
        connectAdmin();
        assertEquals(0, device.BleSearchUserForAdmin(KEY, "赵六"));
        // While the search is pending, a second call is refused with 1005 and queues no event.
        assertEquals(1005, device.BleCheckoutForId_Admin(KEY, (byte) 9));
        assertEquals("error BleSearchUserForAdmin 2015", next());
        // Once the search has failed with 2015 for the unknown name, the same checkout is
        // accepted, then fails with 2004, since the lock holds no user 9.
        assertEquals(0, device.BleCheckoutForId_Admin(KEY, (byte) 9));
        assertEquals("error BleCheckoutForId_Admin 2004", next());
    }

    private void connectAdmin() {
        assertEquals(0, device.BleConnectForAdmin(item, APART, ADMIN_PASS));
        assertEquals("logined", next());
    }

    /** The next callback event, waiting on the looper for it. */
    private String next() {
        // Waits up to 15 s; if nothing arrives, poll returns null and the assertion fails with 'no
        // callback'.
        StandInRadio.idleUntil(() -> !events.isEmpty(), 15000);
        String event = events.poll();
        assertNotNull("no callback", event);
        return event;
    }
}
