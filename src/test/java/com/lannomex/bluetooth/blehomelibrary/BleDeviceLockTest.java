/*
 * Drives BleDevice, the rent-lock driver, against a RentLockStandIn on a StandInRadio, and turns
 * every result broadcast into a short string in a queue. Completed operations become "done <call>
 * <value>", errors become "error <call> <code>", login becomes "logined" and a disconnect becomes
 * "disconnected". next waits for and pops one string. Each test calls the driver step by step and
 * takes one broadcast per call before the next call, so the order of the asserts is the order of
 * the events.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/** The older rent-lock driver, whose results come only as local broadcasts, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleDeviceLockTest {

    private static final String APART = "APT000000001";
    private static final String KEY = "LK0000000001";

    /**
     * Filled by the receiver and drained by next in arrival order.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private RentLockStandIn lock;
    private BleDevice device;
    private BleDeviceItem item;

    @Before
    public void setUp() {
        lock = new RentLockStandIn("C0:11:22:33:44:77", "102", APART, "admin888");
        lock.setLockKey(KEY);
        new StandInRadio().add(lock);
        item = new BleDeviceItem(lock.address(), "102", -60);
        Context context = RuntimeEnvironment.getApplication();
        device = new BleDevice(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED");
        filter.addAction("com.lannomex.ACTION_DEVICE_ERROR");
        filter.addAction("com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS");
        filter.addAction("com.lannomex.ACTION_DEVICE_DISCONNECTED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getStringExtra("callname");
                switch (intent.getAction()) {
                    case "com.lannomex.ACTION_DEVICE_OPERATE_COMPLETED":
                        // The value extra is keyed by the call's name; a call with no value shows
                        // as null in the event text.
                        Object value = intent.getExtras().get(name);
                        // User lists are turned into names so the event text reads as a plain list
                        // of user names.
                        if (value instanceof ArrayList) {
                            ArrayList<String> names = new ArrayList<String>();
                            for (Object u : (ArrayList<?>) value) {
                                names.add(((LockUser) u).getUsername());
                            }
                            value = names;
                        }
                        events.add("done " + name + " " + value);
                        break;
                    case "com.lannomex.ACTION_DEVICE_ERROR":
                        events.add("error " + name + " " + code((BleError) intent.getSerializableExtra("com.lannomex.ACTION_DEVICE_ERROR")));
                        break;
                    case "com.lannomex.ACTION_DEVICE_USERLOGIN_SUCCESS":
                        events.add("logined");
                        break;
                    // Only the disconnected action can reach this branch, as it is the last one in
                    // the filter.
                    default:
                        events.add("disconnected");
                }
            }
        }, filter);
    }

    @Test
    public void adminChecksInListsOpensReadsAndChecksOut() {
        device.BleConnectForAdmin(item, APART, "admin888");
        assertEquals("logined", next());

        device.BleCheckIn_Admin(KEY, new LockUser("张三", "p1", "1234", new Date(1700000000000L), new Date(1900000000000L)));
        assertEquals("done BleCheckIn_Admin 1", next());
        device.BleSearchUserForAdmin(KEY, "张三");
        assertEquals("done BleSearchUserForAdmin 1", next());
        device.BleAddCard((byte) 1);
        assertEquals("done BleAddCard 卡片添加成功", next());
        device.BleSetLockBuileFloor_Admin((byte) 2, (byte) 8, (short) 805);
        assertEquals("done BleSetLockBuileFloor_Admin null", next());
        device.BleGetAllUserForAdmin(KEY);
        assertEquals("done BleGetAllUserForAdmin [张三]", next());
        device.BleOpenDoor("张三");
        assertEquals("done BleOpenDoor null", next());
        device.BleGetLockLog(KEY, 1, 1);
        // The log line starts with the phone-unlock text and the user's name, followed by a time
        // that begins with a four-digit year.
        assertTrue(next().matches("done BleGetLockLog 手机开门--张三,\\d{4}-.*"));
        device.BleGetLockInfo_Admin(KEY);
        // The lock info fields are joined by '|': 1, 58, the lock's clock as a full timestamp,
        // then the version string.
        assertTrue(next().matches("done BleGetLockInfo_Admin 1\\|58\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|V2.1.0"));
        device.BleCheckoutForId_Admin(KEY, (byte) 1);
        assertEquals("done BleCheckoutForId_Admin null", next());
        assertTrue(lock.getUsers().isEmpty());
    }

    @Test
    public void userLogsInAndSetsTheDoorPassword() {
        lock.addUser("李四", "p2", "1111", null, null);
        device.BleConnectForUser(item, APART, KEY, "李四", "p2");
        assertEquals("logined", next());
        device.BleSetOpenDoorPass("8642");
        assertEquals("done BleSetOpenDoorPass null", next());
        assertEquals("8642", lock.getUsers().get(0).doorPass);
    }

    @Test
    public void wrongLockKeyStopsTheCallAndDropsTheLink() {
        device.BleConnectForAdmin(item, APART, "admin888");
        assertEquals("logined", next());
        device.BleGetLockLog("LK9999999999", 1, 1);
        // A call with the wrong lock key gives error 2007 and the driver then drops the link.
        // After that, BleOpenDoor() returns 1004 at once instead of broadcasting.
        assertEquals("error BleGetLockLog 2007", next());
        assertEquals("disconnected", next());
        assertEquals(1004, device.BleOpenDoor());
    }

    @Test
    public void callMadeOnTheConnectedBroadcastWaitsForTheLogin() {
        final int[] result = {-1};
        // The receiver unregisters itself first so it runs only once. Calling BleOpenDoor from the
        // connected broadcast, before login, returns 1005, and the login still completes after it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                LocalBroadcastManager.getInstance(c).unregisterReceiver(this);
                result[0] = device.BleOpenDoor();
            }
        }, new IntentFilter("com.lannomex.ACTION_DEVICE_CONNECTED"));
        device.BleConnectForAdmin(item, APART, "admin888");
        assertEquals("logined", next());
        assertEquals(1005, result[0]);
    }

    private String next() {
        // Waits up to 15000 ms; if nothing arrives, poll returns null and the assert fails with
        // "no broadcast".
        StandInRadio.idleUntil(() -> !events.isEmpty(), 15000);
        String event = events.poll();
        assertNotNull("no broadcast", event);
        return event;
    }
}
