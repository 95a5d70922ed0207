/*
 * The BLE library's example (com.lannomex.bluetooth.blehomelibrary): the caller's part of each
 * driver, run under Robolectric against the stand-in devices (stubs/host/.../stubs/ble). It scans,
 * connects and makes one call of each purpose, printing "<call> -> <result>" as the callback or
 * broadcast gives it, to System.out and to target/example/output.txt (or -Dexample.out=FILE).
 * Run: mvn -B -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.lannomex.bluetooth.example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.lannomex.bluetooth.blehomelibrary.AccessDoorControl;
import com.lannomex.bluetooth.blehomelibrary.BleCardMachine.BleCardMachineOperate;
import com.lannomex.bluetooth.blehomelibrary.BleDevice;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleDeviceScan;
import com.lannomex.bluetooth.blehomelibrary.BleEleCloset;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.blehomelibrary.BlePrompt;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScan;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleScanCallback;
import com.lannomex.bluetooth.blehomelibrary.BleWifiBox;
import com.lannomex.bluetooth.blehomelibrary.BroadcastConst;
import com.lannomex.bluetooth.blehomelibrary.EleLockkey;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.BleHomeDevice;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.HomeLimitData;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.HomeUser;
import com.lannomex.bluetooth.blehomelibrary.HomeBleLock.SmartHomeBleCallback;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.BleIotDevice;
import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.LannomexIotBleCallback;
import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDevice;
import com.lannomex.bluetooth.blehomelibrary.rentblelock.LannomexBleCallback;
import com.lannomex.bluetooth.stubs.ble.CardMachineStandIn;
import com.lannomex.bluetooth.stubs.ble.EleClosetStandIn;
import com.lannomex.bluetooth.stubs.ble.HomeLockStandIn;
import com.lannomex.bluetooth.stubs.ble.IotLockStandIn;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInDevice;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryExample {

    static final String APART = "APT000000001", ADMIN = "admin888", KEY = "LK0000000001";
    static final byte[] ELE_CODE = "SYS-CODE-0001A".getBytes();

    /**
     * Both the driver callbacks and the broadcast receiver append to this single queue, and
     * result() is its only consumer. Each call's output is therefore whatever was queued since the
     * previous drain. A LinkedBlockingQueue accepts adds from any thread.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final Events ev = new Events();
    final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Opened at the start of run() and closed at its end; print() writes through it, so nothing
     * may print before run() opens it.
     */
    PrintWriter out;

    /** Every callback of the drivers, as one line of text each. */
    class Events implements LannomexBleCallback, SmartHomeBleCallback, LannomexIotBleCallback, LannomexBleScanCallback {
        /**
         * Holds the value of the latest onCallCompleted. It is volatile so a write from whichever
         * thread runs the callback is seen by the test thread. The lamp login reads it right after
         * BleLampGetKey, so any other completion arriving between the two would replace the key.
         */
        volatile String lastValue;
        /**
         * Counts onScanList calls over the whole run and is never reset, so the numbering carries
         * on across scans.
         */
        int scanLists;

        /**
         * Each callback only enqueues one line and returns nothing to the driver, so recording
         * does not change the drivers' flow.
         */
        public void onCallConnected(LannomexBleDeviceItem i) { events.add("onCallConnected"); }
        public void onCallLogined(LannomexBleDeviceItem i) { events.add("onCallLogined"); }
        public void onCallDisconnected(LannomexBleDeviceItem i) { events.add("onCallDisconnected"); }
        public void onConnectTimeout(LannomexBleDeviceItem i) { events.add("onConnectTimeout"); }
        public void onCallCompleted(String name, String value) {
            lastValue = value;
            // text() escapes newlines in the value, so a multi-line result stays on one printed
            // line.
            events.add("onCallCompleted(" + name + ", \"" + text(value) + "\")");
        }
        public void onCallError(String name, BleError error) { events.add("onCallError(" + name + ", " + text(error) + ")"); }
        /**
         * Prompts print by code only; result() then waits up to 10 s for the next event instead of
         * 600 ms.
         */
        public void onCallPrompt(String name, BlePrompt p) { events.add("onCallPrompt(" + name + ", " + p.getPromptCode() + ")"); }
        public void onCallError(BleError error) { events.add("onCallError(" + text(error) + ")"); }
        /**
         * The pre-increment numbers the first list as call 1.
         */
        public void onScanList(ArrayList<LannomexBleDeviceItem> list) { events.add("onScanList (call " + ++scanLists + ") " + text(list)); }
        public void onScanTimeout() { events.add("onScanTimeout"); }
    }

    /** Every local broadcast of the drivers: the action and its extras. */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Drops the shared package prefix from the action, so the line shows only the action's
            // own name.
            StringBuilder s = new StringBuilder(intent.getAction().replace("com.lannomex.", ""));
            Bundle extras = intent.getExtras();
            // Keys are copied into a TreeSet so they print in sorted order and the output stays
            // stable between runs; an intent with no extras gives just the action.
            for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
                // Extra keys get the same prefix stripped, and each value goes through text(), so
                // lists print by name and errors by code.
                s.append(' ').append(key.replace("com.lannomex.", "")).append('=').append(text(extras.get(key)));
            }
            events.add(s.toString());
        }
    };

    @Test
    public void run() throws Exception {
        // Robolectric's application context is used both to build every driver and to register the
        // receiver.
        Context ctx = RuntimeEnvironment.getApplication();
        // The default adapter is passed to the callback-style drivers and to the newer scanner;
        // the broadcast-style drivers take only the context.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        File file = new File(System.getProperty("example.out", "target/example/output.txt"));
        // getAbsoluteFile() comes first because a bare file name such as out.txt has no parent of
        // its own, and getParentFile() would return null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // PrintWriter(File, String) truncates an existing file, so each run starts the output
        // afresh.
        out = new PrintWriter(file, "UTF-8");
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded. A driver broadcast with any other action never reaches
        // the queue, and the call would print as no callback.
        for (String action : new String[]{BroadcastConst.ACTION_DEVICE_OPERATE_COMPLETED, BroadcastConst.ACTION_DEVICE_ERROR,
                BroadcastConst.ACTION_DEVICE_USERLOGIN_SUCCESS, BroadcastConst.ACTION_DEVICE_DISCONNECTED,
                BroadcastConst.ACTION_ELEDEVICE_VERIFYSYS_SUCCESS, BroadcastConst.ACTION_SCAN_LISTFINISH,
                BroadcastConst.ACTION_SCAN_EVERTIMESPAN}) {
            filter.addAction(action);
        }
        // Registered before any driver is made, so broadcasts from the very first scan are caught.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);

        // Integer division drops the seconds and milliseconds: 125,400 ms becomes 2 × 60,000 =
        // 120,000 ms, so now falls on a whole minute.
        Date now = new Date(System.currentTimeMillis() / 60000 * 60000);
        // Three days of 86,400,000 ms each after now; this pair is the valid-from and valid-to
        // range for the users, cards and keys added below.
        Date later = new Date(now.getTime() + 3 * 86400000L);
        Date clock = new Date(1714528800000L); // 2024-05-01 10:00 for the set-time calls

        StandInRadio radio = new StandInRadio();
        // Built with the same APART and ADMIN that BleConnectForAdmin presents, and given KEY and
        // a building, floor and room, so the login and the key-checked calls have matching data.
        RentLockStandIn rent = new RentLockStandIn("C0:11:22:33:44:55", "101", APART, ADMIN);
        rent.setLockKey(KEY);
        rent.setBuildingFloorRoom(1, 12, 1203);
        // A second rent lock for the broadcast-style BleDevice driver. It gets KEY, and no users
        // are added to it before the check-in further down.
        RentLockStandIn rentOld = new RentLockStandIn("C0:11:22:33:44:77", "102", APART, ADMIN);
        rentOld.setLockKey(KEY);
        // Its third argument is the password the first home connect presents.
        HomeLockStandIn home = new HomeLockStandIn("C0:22:33:44:55:66", "home", "888888");
        // The lamp's seven-byte id. The same array goes to BleConnectLamp and BleLampGetKey, while
        // BleLampSetDeviceid writes the bytes reversed.
        byte[] lampId = {1, 2, 3, 4, 5, 6, 7};
        HomeLockStandIn lamp = HomeLockStandIn.lamp("C0:22:33:44:55:68", lampId);
        // 8801, 77, 3 and 5 are the same values later passed to setAuthInfo before the IoT
        // connect.
        IotLockStandIn iotLock = new IotLockStandIn("C1:00:00:00:00:01", "IOT101", 8801, 77, 3, 5, 0x12345678);
        // Built awaiting initialisation; it is connected only after iot.isInit has been set true.
        IotLockStandIn iotNew = IotLockStandIn.awaitingInit("C1:00:00:00:00:02", "IOTNEW", 0x0A0B);
        EleClosetStandIn closet = new EleClosetStandIn("C3:00:00:00:00:03", "ELE-1", ELE_CODE);
        WifiBoxStandIn box = new WifiBoxStandIn("C4:00:00:00:00:04", "GW-1", "89860412345678901234");
        for (StandInDevice d : new StandInDevice[]{rent, rentOld, home, lamp, iotLock, iotNew, closet, box,
                new CardMachineStandIn("C5:00:00:00:00:05", "CARD-1")}) {
            radio.add(d);
        }

        // ---- scans ----
        for (byte type = 1; type <= 4; type++) {
            // Copied into a final local because a lambda cannot capture the loop variable, which
            // changes.
            final byte t = type;
            show("new BleDeviceScan(ctx, " + t + ").startScan(1200)", () -> new BleDeviceScan(ctx, t).startScan(1200));
        }
        BleDeviceScan ever = new BleDeviceScan(ctx, BleDeviceScan.SCAN_TYPE_WIFIBOX);
        // startScanEver keeps scanning until stopScan. The idleUntil that follows waits up to 5 s
        // for a first event, so the stop does not come before anything was seen.
        ever.startScanEver(600);
        StandInRadio.idleUntil(() -> !events.isEmpty(), 5000);
        // Events queued while scanning are drained by this show's result(), together with anything
        // the stop itself sends.
        show("new BleDeviceScan(ctx, 4).startScanEver(600), then stopScan()", () -> ever.stopScan());
        LannomexBleScan scan = new LannomexBleScan(ctx, "_SCAN", adapter);
        // The newer scanner reports through the shared Events callback rather than by broadcast,
        // and the callback is set before startScan so the first list is recorded.
        scan.setLannomexBleScanCallback(ev);
        show("LannomexBleScan.startScan(1200)", () -> scan.startScan(1200));

        // ---- rent lock, BleRentDevice (callbacks) ----
        BleRentDevice ble = new BleRentDevice(ctx, "_T", adapter);
        // The callback is set before the first connect, so the connect, the login and every later
        // result reach the queue.
        ble.setLannomexBleCallback(ev);
        // The item carries only the MAC address; no name or type from a scan is given to the
        // connect.
        LannomexBleDeviceItem item = item(rent);
        rent.addUser("张三", "p1", "1111", null, null);
        // addUser returns the new user's id, used for the renewal below; the (byte) cast keeps
        // only its low 8 bits.
        int li = rent.addUser("李四", "p2", "2222", null, null);
        show("BleConnectForAdmin(item, APART, \"admin888\")", () -> ble.BleConnectForAdmin(item, APART, ADMIN));
        show("BleSearchUserForAdmin(KEY, \"李四\")", () -> ble.BleSearchUserForAdmin(KEY, "李四"));
        show("BleContinueForId_Admin(KEY, " + li + ", now, later)", () -> ble.BleContinueForId_Admin(KEY, (byte) li, now, later));
        show("BleCheckoutForName_Admin(KEY, \"张三\")", () -> ble.BleCheckoutForName_Admin(KEY, "张三"));
        show("BleGetLockBuileFloor_Admin(KEY)", () -> ble.BleGetLockBuileFloor_Admin(KEY));
        show("BleSetLockTime_Admin(2024-05-01 10:00)", () -> ble.BleSetLockTime_Admin(clock));
        ble.BleOpenDoor("王五");
        print("BleOpenDoor(\"王五\") -> " + result(10000) + "; lock log: " + rent.getLog().get(0).name);
        show("BleClearAllUser_Admin(KEY)", () -> ble.BleClearAllUser_Admin(KEY));
        // Re-initialises the lock with a new lock key, so later calls to this lock pass
        // LK0000000002 instead of KEY.
        show("BleInitLockNoname_Admin(\"LK0000000002\", null, 3, 12, 1203)", () -> ble.BleInitLockNoname_Admin("LK0000000002", null, (byte) 3, (byte) 12, (short) 1203));
        show("BleUpdateBleName_Admin(\"B3-1203\")", () -> ble.BleUpdateBleName_Admin("B3-1203"));
        rent.addUser("王五", "p1", "1111", null, null);
        show("BleConnectForUser(item, APART, \"LK0000000002\", \"王五\", \"p1\")", () -> ble.BleConnectForUser(item, APART, "LK0000000002", "王五", "p1"));
        show("BleSetPassForUser(\"p2\")", () -> ble.BleSetPassForUser("p2"));
        show("BleSetOpenDoorPass(\"2468\")", () -> ble.BleSetOpenDoorPass("2468"));
        print("BleSetLockTime(2024-05-01 10:00) -> returns " + ble.BleSetLockTime(clock) + " (the lock answers no time set); lock clock " + clockOf(rent, clock));
        show("BleDisconnect()", () -> ble.BleDisconnect());
        ble.BleConnectForAccessControl(item, APART);
        print("BleConnectForAccessControl(item, APART) -> " + result(10000) + "; lock clock " + fmt.format(rent.getTime()));
        // rom(256) gives a predictable image, and the update runs on the link that was just
        // opened.
        show("BleStartUpdateRom(256 bytes)", () -> ble.BleStartUpdateRom(rom(256)));
        // Uses the key from the re-initialisation, not KEY.
        show("BleGetLockBuileFloor_Admin(\"LK0000000002\")", () -> ble.BleGetLockBuileFloor_Admin("LK0000000002"));
        show("BleDisconnect()", () -> ble.BleDisconnect());

        // ---- rent lock, BleDevice (local broadcasts) ----
        BleDevice dev = new BleDevice(ctx);
        // The broadcast-style driver takes a BleDeviceItem built from the second lock's address
        // and name.
        BleDeviceItem oldItem = new BleDeviceItem(rentOld.address(), "102", -60);
        // This driver reports by local broadcast, so its results arrive through the receiver
        // registered at the start.
        show("BleDevice.BleConnectForAdmin(item, APART, \"admin888\")", () -> dev.BleConnectForAdmin(oldItem, APART, ADMIN));
        show("BleDevice.BleCheckIn_Admin(KEY, 张三)", () -> dev.BleCheckIn_Admin(KEY, new LockUser("张三", "p1", "1234", now, later)));
        show("BleDevice.BleGetAllUserForAdmin(KEY)", () -> dev.BleGetAllUserForAdmin(KEY));
        show("BleDevice.BleSearchUserForAdmin(KEY, \"张三\")", () -> dev.BleSearchUserForAdmin(KEY, "张三"));
        show("BleDevice.BleAddCard(1)", () -> dev.BleAddCard((byte) 1));
        show("BleDevice.BleSetLockBuileFloor_Admin(2, 8, 805)", () -> dev.BleSetLockBuileFloor_Admin((byte) 2, (byte) 8, (short) 805));
        show("BleDevice.BleOpenDoor(\"张三\")", () -> dev.BleOpenDoor("张三"));
        show("BleDevice.BleGetLockLog(KEY, 1, 1)", () -> dev.BleGetLockLog(KEY, 1, 1));
        show("BleDevice.BleGetLockInfo_Admin(KEY)", () -> dev.BleGetLockInfo_Admin(KEY));
        int zhang = rentOld.getUsers().get(0).id;
        show("BleDevice.BleCheckoutForId_Admin(KEY, " + zhang + ")", () -> dev.BleCheckoutForId_Admin(KEY, (byte) zhang));
        show("BleDevice.BleDisconnect()", () -> dev.BleDisconnect());
        rentOld.addUser("李四", "p2", "1111", null, null);
        show("BleDevice.BleConnectForUser(item, APART, KEY, \"李四\", \"p2\")", () -> dev.BleConnectForUser(oldItem, APART, KEY, "李四", "p2"));
        show("BleDevice.BleSetOpenDoorPass(\"8642\")", () -> dev.BleSetOpenDoorPass("8642"));
        show("BleDevice.BleDisconnect()", () -> dev.BleDisconnect());

        // ---- home lock and lamp, BleHomeDevice ----
        BleHomeDevice hd = new BleHomeDevice(ctx, "H", adapter);
        hd.setSmartHomeBleCallback(ev);
        show("BleHomeDevice.BleConnect(item, \"\", \"888888\")", () -> hd.BleConnect(item(home), "", "888888"));
        HomeUser user = new HomeUser();
        user.username = "张三";
        user.limitData = new HomeLimitData();
        user.limitData.limitno = 0;
        user.limitData.week = (byte) 0x80;
        user.limitData.start = now;
        user.limitData.end = later;
        show("BleHomeAddUser(张三, limit now..later)", () -> hd.BleHomeAddUser(user));
        show("BleHomeGetLimitGroup()", () -> hd.BleHomeGetLimitGroup());
        byte uid = (byte) home.getUsers().get(0).id;
        show("BleAddCard(" + uid + ")", () -> hd.BleAddCard(uid));
        show("BleHomeAddFinger(" + uid + ")", () -> hd.BleHomeAddFinger(uid));
        show("BleHomeGetAllUser()", () -> hd.BleHomeGetAllUser());
        show("BleClearCard(" + uid + ")", () -> hd.BleClearCard(uid));
        show("BleClearFinger(" + uid + ")", () -> hd.BleClearFinger(uid));
        show("BleDelUser(" + uid + ")", () -> hd.BleDelUser(uid));
        show("BleHomeDevice.BleDisconnect()", () -> hd.BleDisconnect());
        home.addUser("李四", "135790", "", null, null);
        show("BleHomeDevice.BleConnect(item, \"李四\", \"135790\")", () -> hd.BleConnect(item(home), "李四", "135790"));
        show("BleHomeSetPassGroup(2, \"246810\")", () -> hd.BleHomeSetPassGroup((byte) 2, "246810"));
        show("BleHomeGetPassGroup()", () -> hd.BleHomeGetPassGroup());
        show("BleHomeDevice.BleOpenDoor()", () -> hd.BleOpenDoor());
        print("BleHomeDevice.BleSetLockTime(2024-05-01 10:00) -> returns " + hd.BleSetLockTime(clock) + " (the lock answers no time set); lock clock " + clockOf(home, clock));
        show("BleHomeDevice.BleGetLockLog(1, 1)", () -> hd.BleGetLockLog(1, 1));
        show("BleHomeGetLockInfo()", () -> hd.BleHomeGetLockInfo());
        // Read, set, then read again, so the output shows the broadcast type before and after the
        // change.
        show("BleHomeGetBroadType()", () -> hd.BleHomeGetBroadType());
        show("BleHomeSetBroadType(1)", () -> hd.BleHomeSetBroadType((byte) 1));
        show("BleHomeGetBroadType()", () -> hd.BleHomeGetBroadType());
        show("BleHomeDevice.BleDisconnect()", () -> hd.BleDisconnect());
        // The lamp calls depend on this order: connect with the id, fetch the key, then log in
        // with it.
        show("BleConnectLamp(item, {1..7})", () -> hd.BleConnectLamp(item(lamp), lampId));
        show("BleLampGetKey({1..7})", () -> hd.BleLampGetKey(lampId));
        // ev.lastValue holds the Base64 key from the BleLampGetKey completion; Arrays.copyOf cuts
        // the decoded bytes to 16, or pads them with zeros if shorter.
        show("BleLampLogin(key bytes)", () -> hd.BleLampLogin(Arrays.copyOf(Base64.decode(ev.lastValue, Base64.DEFAULT), 16)));
        show("BleLampSetState(1)", () -> hd.BleLampSetState((byte) 1));
        show("BleLampGetState()", () -> hd.BleLampGetState());
        show("BleLampSetTimeState(0, 2, 30)", () -> hd.BleLampSetTimeState((byte) 0, (byte) 2, 30));
        show("BleLampGetTimeState()", () -> hd.BleLampGetTimeState());
        show("BleLampSetDeviceid({7..1})", () -> hd.BleLampSetDeviceid(new byte[]{7, 6, 5, 4, 3, 2, 1}));
        show("BleHomeDevice.BleDisconnect()", () -> hd.BleDisconnect());

        // ---- IoT lock, BleIotDevice ----
        BleIotDevice iot = new BleIotDevice(ctx, adapter);
        iot.setLannomexIotBleCallback(ev);
        // Set before BleConnect, with the values iotLock was built with.
        iot.setAuthInfo((byte) 3, (byte) 5, 8801, 77, 1203, "127.0.0.1", 5683);
        // Connected outside show() so the print can add getDeviceVol() as it reads after the
        // connect.
        iot.BleConnect(item(iotLock));
        print("BleIotDevice.BleConnect(item) -> " + result(10000) + "; getDeviceVol() = " + iot.getDeviceVol());
        show("BleGetNBmodelInfo()", () -> iot.BleGetNBmodelInfo());
        show("BleGetMcuRomVerInfo()", () -> iot.BleGetMcuRomVerInfo());
        show("BleCheckinPwd(\"王五\", now, later, \"123456\")", () -> iot.BleCheckinPwd("王五", now, later, "123456"));
        show("BleCheckinCard(\"赵六\", now, later, card 0102030405060708)", () -> iot.BleCheckinCard("赵六", now, later, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        show("BleCheckout(\"王五\")", () -> iot.BleCheckout("王五"));
        show("BleIotDevice.BleOpenDoor(\"赵六\")", () -> iot.BleOpenDoor("赵六"));
        show("BleGetOpenLog(1)", () -> iot.BleGetOpenLog(1));
        iot.BleWriteWifiinfo("ssid1,pass1");
        print("BleWriteWifiinfo(\"ssid1,pass1\") -> " + result(10000) + "; lock Wi-Fi " + iotLock.getWifi());
        show("BleWriteIpPortDomain(\"iot.lannomex.example\", 5683)", () -> iot.BleWriteIpPortDomain("iot.lannomex.example", (short) 5683));
        show("BleWriteSuitesLockkeys({101, 102, 1203})", () -> iot.BleWriteSuitesLockkeys(new short[]{101, 102, 1203}));
        show("BleGetSuitesInfo()", () -> iot.BleGetSuitesInfo());
        show("BleWriteBroadcast(1, 5)", () -> iot.BleWriteBroadcast((byte) 1, (byte) 5));
        show("BleIotDevice.BleRomupateStart(300 bytes)", () -> iot.BleRomupateStart(rom(300)));
        show("BleWriteIottag(0x5678)", () -> iot.BleWriteIottag(0x5678));
        iotLock.setVoltage(33);
        iot.BleSendHeartbeat();
        print("BleSendHeartbeat() -> " + result(10000) + "; getDeviceVol() = " + iot.getDeviceVol());
        show("BleIotDevice.BleDisconnect()", () -> iot.BleDisconnect());
        // A public field set before connecting to the lock awaiting initialisation; it stays true
        // for the BleWriteBFL call that follows.
        iot.isInit = true;
        show("BleIotDevice.BleConnect(item of a lock awaiting init), isInit = true", () -> iot.BleConnect(item(iotNew)));
        show("BleWriteBFL(1203, 5683, \"127.0.0.1\")", () -> iot.BleWriteBFL(1203, (short) 5683, "127.0.0.1"));
        show("BleIotDevice.BleDisconnect()", () -> iot.BleDisconnect());

        // ---- e-closet, BleEleCloset (local broadcasts) ----
        BleEleCloset ele = new BleEleCloset(ctx);
        // One item is reused for every closet reconnect.
        LannomexBleDeviceItem eleItem = item(closet);
        show("BleConnectDevice(item, \"SYS-CODE-0001A\", \"t1\")", () -> ele.BleConnectDevice(eleItem, ELE_CODE, "t1"));
        print("BleEleCloset.BleSetLockTime(now) -> returns " + ele.BleSetLockTime(now) + "; closet clock " + fmt.format(closet.getTime()));
        ArrayList<EleLockkey> keys = new ArrayList<EleLockkey>();
        // One key for lock 301, valid from now to later; the second argument is left null.
        keys.add(new EleLockkey(301, null, now, later));
        show("ElePutKey(5, \"李四\", [lock 301, now..later])", () -> ele.ElePutKey(5, "李四", keys));
        show("EleGetKeyState()", () -> ele.EleGetKeyState());
        byte[] code = "SYS-CODE-0002B".getBytes(); // the system code the next links present
        // After this call, each reconnect presents code instead of ELE_CODE.
        show("EleSetAutherNo(\"SYS-CODE-0002B\")", () -> ele.EleSetAutherNo(code));
        show("EleGetEleLog(yesterday)", () -> ele.EleGetEleLog(new Date(now.getTime() - 86400000L)));
        // The closet is reconnected before each following call, each time with the new code.
        show("BleConnectDevice(item, \"SYS-CODE-0002B\", \"t1\")", () -> ele.BleConnectDevice(eleItem, code, "t1"));
        closet.openLock(5, 301);
        show("EleGetEleLockLog(1, 2)", () -> ele.EleGetEleLockLog(1, 2));
        show("BleConnectDevice(item, \"SYS-CODE-0002B\", \"t1\")", () -> ele.BleConnectDevice(eleItem, code, "t1"));
        show("EleInitLock(\"INITKEY-01\")", () -> ele.EleInitLock("INITKEY-01".getBytes()));
        show("BleConnectDevice(item, \"SYS-CODE-0002B\", \"t1\")", () -> ele.BleConnectDevice(eleItem, code, "t1"));
        show("EleSetBlueName(\"ELE-NEW\")", () -> ele.EleSetBlueName("ELE-NEW"));
        show("BleConnectDevice(item, \"SYS-CODE-0002B\", \"t1\")", () -> ele.BleConnectDevice(eleItem, code, "t1"));
        show("EleStartUpdateRom(300 bytes)", () -> ele.EleStartUpdateRom(rom(300)));
        show("EleGetKeyState()", () -> ele.EleGetKeyState());
        show("BleEleCloset.BleDisconnect()", () -> ele.BleDisconnect());

        // ---- wifi box / gateway, BleWifiBox ----
        BleWifiBox wb = new BleWifiBox(ctx);
        // The gateway driver takes the same callback interface as BleRentDevice.
        wb.setLannomexBleCallback(ev);
        show("BleWifiBox.BleConnect(item)", () -> wb.BleConnect(item(box)));
        show("BleWifiBox.BleRomupateStart(300 bytes)", () -> wb.BleRomupateStart(rom(300)));
        // Called outside show() so the print can add nbCCID as the driver holds it after the
        // reply.
        wb.WriteGatewaySetup(8801, 77, (byte) 3, (byte) 5, (byte) 2, "iot.gw.example", "5683",
                "GW-3-5", "ap", "pw", "bak", "pw2", (byte) 60);
        print("WriteGatewaySetup(8801, 77, 3, 5, 2, \"iot.gw.example\", \"5683\", \"GW-3-5\", \"ap\", \"pw\", \"bak\", \"pw2\", 60) -> "
                + result(10000) + "; nbCCID " + new String(wb.nbCCID, 0, 16));

        // ---- frames and codes without a device ----
        byte[] frame = BleCardMachineOperate.SendCommandSetWifiApart("A10086".getBytes()).ToTargetDevice();
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            // %02X prints a Byte as two upper-case hex digits, taking a negative one as unsigned:
            // (byte) -1 gives FF and 10 gives 0A. trim() then drops the trailing space.
            hex.append(String.format("%02X ", b));
        }
        print("BleCardMachineOperate.SendCommandSetWifiApart(\"A10086\").ToTargetDevice() -> " + hex.toString().trim());
        print("AccessDoorControl.GetQRCodeString(\"APARTKEY0001\", \"Admin\", now, later, 1, -1, 2, 9) -> "
                + text(AccessDoorControl.GetQRCodeString("APARTKEY0001", "Admin", now, later, (byte) 1, (byte) -1, (byte) 2, (byte) 9)));
        // Closes the output file; nothing may print after this.
        out.close();
    }

    /**
     * What the last call gave back: the first event within firstMs, then any that follow within
     * 0.6 s (10 s after a prompt). Of a run of scan lists only the latest is kept.
     */
    String result(long firstMs) {
        // Events of the current call, in order of arrival.
        List<String> got = new ArrayList<String>();
        String last = null;
        // The wait limit follows the last event taken: firstMs before any, 10 s after a prompt,
        // otherwise 600 ms. The loop ends when idleUntil returns false. For example, a connect
        // giving onCallConnected then onCallLogined waits up to 10 s for the first event, then 600
        // ms after each, and stops 600 ms after the login.
        while (StandInRadio.idleUntil(() -> !events.isEmpty(), last == null ? firstMs : last.startsWith("onCallPrompt") ? 10000 : 600)) {
            String e = events.poll();
            // A scan list replaces the previous entry only when it directly follows another list:
            // lists 1, 2, 3 in a row leave only list 3, while a list after any other event is
            // kept.
            if (last != null && last.startsWith("onScanList") && e.startsWith("onScanList")) {
                got.remove(got.size() - 1);
            }
            got.add(last = e);
        }
        // Events are joined with semicolons; if none came within firstMs, the call prints as no
        // callback.
        return got.isEmpty() ? "(no callback)" : String.join("; ", got);
    }

    /** Makes the call and prints what it gave back. */
    void show(String call, Runnable run) {
        // The call runs first and result() then drains what it caused, so events left over from an
        // earlier call would print under this one.
        run.run();
        print(call + " -> " + result(10000));
    }

    void print(String line) {
        System.out.println(line);
        out.println(line);
        // Flushed after every line, so the file holds each result printed so far even if a later
        // call throws and close() is never reached.
        out.flush();
    }

    /** The lock's clock once it has taken the time set. */
    String clockOf(RentLockStandIn lock, Date set) {
        StandInRadio.idleUntil(() -> Math.abs(lock.getTime().getTime() - set.getTime()) < 10000, 3000);
        return fmt.format(lock.getTime());
    }

    static LannomexBleDeviceItem item(StandInDevice device) {
        // Only mac is filled in; the drivers get no name or type.
        LannomexBleDeviceItem item = new LannomexBleDeviceItem();
        item.mac = device.address();
        return item;
    }

    static byte[] rom(int size) {
        byte[] rom = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 cut to 8 bits, so the image is predictable: i = 37 gives 259,
            // stored as 3.
            rom[i] = (byte) (i * 7);
        }
        return rom;
    }

    /** One value on one line: BleError by its code (it has no getter), lists by their names. */
    static String text(Object value) {
        // The errorCode field is read by reflection; a missing field or a failed access becomes an
        // IllegalStateException that stops the run.
        if (value instanceof BleError) {
            try {
                Field code = BleError.class.getDeclaredField("errorCode");
                code.setAccessible(true);
                return "error " + code.getInt(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Lists print item by item: users by username, old-style items by device name, new-style
        // items by name and type, and anything else by String.valueOf.
        if (value instanceof List) {
            List<String> names = new ArrayList<String>();
            for (Object o : (List<?>) value) {
                names.add(o instanceof LockUser ? ((LockUser) o).getUsername()
                        : o instanceof BleDeviceItem ? ((BleDeviceItem) o).getDeviceName()
                        : o instanceof LannomexBleDeviceItem ? ((LannomexBleDeviceItem) o).name + "/type " + ((LannomexBleDeviceItem) o).deviceType
                        : String.valueOf(o));
            }
            return names.toString();
        }
        // Newlines become a literal backslash-n so each event stays on one line; null prints as
        // the word null.
        return String.valueOf(value).replace("\n", "\\n");
    }
}
