package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;

import com.google.gson.Gson;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.stubs.ble.HomeLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/** The home lock and lamp driver, run against the home-lock stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeDeviceTest {

    /**
     * Callbacks run off the test thread, so they are queued as text such as done, call name,
     * value, or error, call name, code.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private StandInRadio radio;
    private BleHomeDevice device;

    @Before
    public void setUp() {
        radio = new StandInRadio();
        device = new BleHomeDevice(RuntimeEnvironment.getApplication(), "H", BluetoothAdapter.getDefaultAdapter());
        device.setSmartHomeBleCallback(new SmartHomeBleCallback() {
            public void onCallConnected(LannomexBleDeviceItem i) { events.add("connected"); }
            public void onCallLogined(LannomexBleDeviceItem i) { events.add("logined"); }
            public void onConnectTimeout(LannomexBleDeviceItem i) { }
            public void onCallDisconnected(LannomexBleDeviceItem i) { events.add("disconnected"); }
            public void onCallCompleted(String name, String value) { events.add("done " + name + " " + value); }
            public void onCallError(String name, BleError error) { events.add("error " + name + " " + code(error)); }
            public void onCallPrompt(String name, BlePrompt prompt) { }
        });
    }

    @Test
    public void adminAddsAUserWithCardFingerAndLimitThenListsUsers() throws Exception {
        HomeLockStandIn lock = onAir(new HomeLockStandIn("C0:22:33:44:55:66", "home", "888888"));
        connect(lock, "", "888888");

        HomeUser user = new HomeUser();
        user.username = "张三";
        user.limitData = new HomeLimitData();
        // A limit with week bits 0x80 and a start/end window, stored with the user and read back
        // in the user list.
        user.limitData.limitno = 0;
        user.limitData.week = (byte) 0x80;
        user.limitData.start = new Date(1700000000000L);
        user.limitData.end = new Date(1900000000000L);
        device.BleHomeAddUser(user);
        // the new user's phone password is a random one, given back to the caller
        String pass = next().substring("done BleHomeAddUser ".length());
        assertTrue(pass.matches("\\d{6}"));
        // The lock stores the first 12 bytes of the MD5 of that password.
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte(pass), 12), lock.getUsers().get(0).passMd5);
        // The card and fingerprint go to user 1, the number the new user received.
        device.BleAddCard((byte) 1);
        assertEquals("done BleAddCard 卡片添加成功", next());
        device.BleHomeAddFinger((byte) 1);
        assertEquals("done BleHomeAddFinger 指纹添加成功", next());
        device.BleHomeGetAllUser();
        String json = next();
        // The user list comes as JSON after the prefix and counts the card and fingerprint just
        // added.
        HomeUser[] users = new Gson().fromJson(json.substring("done BleHomeGetAllUser ".length()), HomeUser[].class);
        assertEquals(1, users.length);
        assertEquals("张三", users[0].username);
        assertEquals(1, users[0].cardnum);
        assertEquals(1, users[0].fingernum);
        assertEquals((byte) 0x80, users[0].limitData.week);
        device.BleHomeGetLimitGroup();
        HomeLimitData[] groups = new Gson().fromJson(next().substring("done BleHomeGetLimitGroup ".length()), HomeLimitData[].class);
        // Six limit groups come back; the first belongs to user 1.
        assertEquals(6, groups.length);
        assertEquals(1, groups[0].userid);

        device.BleClearCard((byte) 1);
        // Clearing and deleting complete with an empty value.
        assertEquals("done BleClearCard ", next());
        device.BleClearFinger((byte) 1);
        assertEquals("done BleClearFinger ", next());
        device.BleDelUser((byte) 1);
        assertEquals("done BleDelUser ", next());
        assertTrue(lock.getUsers().isEmpty());
        HomeUser plain = new HomeUser();
        plain.username = "王五";
        device.BleHomeAddUser(plain);
        assertTrue(next().matches("done BleHomeAddUser \\d{6}"));
        assertEquals("王五", lock.getUsers().get(0).name);
        // the new user with the same number has no limit of the deleted one
        device.BleHomeGetAllUser();
        users = new Gson().fromJson(next().substring("done BleHomeGetAllUser ".length()), HomeUser[].class);
        assertNull(users[0].limitData);
    }

    @Test
    public void userOpensTheDoorAndManagesPasswordGroupsClockAndBroadcast() {
        HomeLockStandIn lock = onAir(new HomeLockStandIn("C0:22:33:44:55:67", "home", "888888"));
        // This user exists before connecting, so user login with that name and password succeeds.
        lock.addUser("李四", "135790", "", null, null);
        Date clock = new Date(1714528800000L);
        connect(lock, "李四", "135790");

        device.BleHomeSetPassGroup((byte) 2, "246810");
        assertEquals("done BleHomeSetPassGroup ", next());
        device.BleHomeGetPassGroup();
        // Ten password slots come back comma-separated, with empty ones as null; slot 2 holds the
        // password just set.
        assertEquals("done BleHomeGetPassGroup null,null,246810,null,null,null,null,null,null,null", next());
        device.BleOpenDoor();
        assertEquals("done BleOpenDoor ", next());
        device.BleSetLockTime(clock);
        // Issued straight after the clock set; the next event awaited is the log read, whose first
        // entry is the phone opening by the logged-in user.
        device.BleGetLockLog(1, 1);
        assertTrue(next().matches("done BleGetLockLog 手机开门--李四,\\d{4}-.*"));
        device.BleHomeGetLockInfo();
        // Lock info fields are separated by |, and the third is a time just after the clock set
        // above.
        assertTrue(next().matches("done BleHomeGetLockInfo 1\\|58\\|2024-05-01 10:0\\d:\\d\\d\\|V2.1.0"));
        device.BleHomeSetBroadType((byte) 1);
        assertEquals("done BleHomeSetBroadType ", next());
        device.BleHomeGetBroadType();
        assertEquals("done BleHomeGetBroadType 1", next());
        assertEquals(1, lock.getBroadType());
    }

    @Test
    public void lampLogsInWithItsKeyAndSwitches() {
        // The seven-byte lamp id is used both to connect and to fetch the login key.
        byte[] id = {1, 2, 3, 4, 5, 6, 7};
        HomeLockStandIn lamp = onAir(HomeLockStandIn.lamp("C0:22:33:44:55:68", id));
        device.BleConnectLamp(item(lamp), id);
        assertEquals("connected", next());
        device.BleLampGetKey(id);
        String key = next().substring("done BleLampGetKey ".length());
        // The key arrives as Base64; its first 16 decoded bytes form the login.
        byte[] login = Arrays.copyOf(Base64.decode(key, Base64.DEFAULT), 16);
        device.BleLampLogin(login);
        assertEquals("logined", next());
        device.BleLampSetState((byte) 1);
        assertEquals("done BleLampSetState ", next());
        device.BleLampGetState();
        assertEquals("done BleLampGetState AQE=\n", next());
        device.BleLampSetTimeState((byte) 0, (byte) 2, 30);
        assertEquals("done BleLampSetTimeState ", next());
        device.BleLampGetTimeState();
        assertEquals("done BleLampGetTimeState {\"deviceNo\":\"1\",\"tate\":\"0\",\"timeType\":\"2\",\"timeValue\":\"30\"}", next());
        // The lamp is still on after the timer calls.
        assertTrue(lamp.isLampOn());
        // After a new id is written, reading it back and decoding the Base64 gives the same seven
        // bytes.
        device.BleLampSetDeviceid(new byte[]{7, 6, 5, 4, 3, 2, 1});
        assertEquals("done BleLampSetDeviceid ", next());
        device.BleLampGetDeviceid();
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1}, Base64.decode(next().substring("done BleLampGetDeviceid ".length()), Base64.DEFAULT));
    }

    @Test
    public void wrongAdminPasswordIsRefused() {
        HomeLockStandIn lock = onAir(new HomeLockStandIn("C0:22:33:44:55:69", "home", "888888"));
        device.BleConnect(item(lock), "", "123");
        assertEquals("connected", next());
        // Connection is reported first, then the admin-login error 2001.
        assertEquals("error BleHomeAdminLogin 2001", next());
        // Without a login, a call is refused at once with 1009.
        assertEquals(1009, device.BleOpenDoor());
    }

    @Test
    public void lockRefusesCallsBeforeLoginAndIsBusyMeanwhile() {
        HomeLockStandIn lock = onAir(new HomeLockStandIn("C0:22:33:44:55:6A", "home", "888888"));
        // Unknown user name, so user login fails with 2015.
        device.BleConnect(item(lock), "nobody", "1");
        assertEquals("connected", next());
        assertEquals("error BleHomeUserLogin 2015", next());
        // Accepted before login with 0, and while it is pending a second call is refused with
        // 1005.
        assertEquals(0, device.BleHomeGetLockInfo());
        assertEquals(1005, device.BleHomeGetAllUser());
        // The lock then rejects the accepted call with 2103; once that error is out, a new call is
        // accepted again.
        assertEquals("error BleHomeGetLockInfo 2103", next());
        assertEquals(0, device.BleHomeGetAllUser());
    }

    /**
     * Asserts connected and then logined, in that order.
     */
    private void connect(HomeLockStandIn lock, String user, String pass) {
        assertTrue(device.BleConnect(item(lock), user, pass));
        assertEquals("connected", next());
        assertEquals("logined", next());
    }

    private HomeLockStandIn onAir(HomeLockStandIn lock) {
        radio.add(lock);
        return lock;
    }

    private static LannomexBleDeviceItem item(HomeLockStandIn lock) {
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = lock.address();
        return item;
    }

    /**
     * Waits up to 15 s for any event, then takes the oldest; fails with no callback if none came.
     */
    private String next() {
        StandInRadio.idleUntil(() -> !events.isEmpty(), 15000);
        String event = events.poll();
        assertNotNull("no callback", event);
        return event;
    }
}
