/*
 * Robolectric tests of the BLE jobs started from MainActivity's menu, run against RentLockStandIn
 * devices on a per-test StandInRadio and the CloudServer. Each test builds its rooms with
 * BleJobSteps.start and walks the app through the menu and the scan pickers. It then checks what
 * was written to the lock, shown on screen, stored through DBManager and kept by the cloud. The
 * first init test also runs the CloudService queue, started through AppDriver and stopped in
 * tearDown. It checks that a cloud call queued while the server was down is delivered once the
 * server is back.
 */
package com.lannomex.bluetooth.anlockblueRent.blejobs;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.findItemText;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.item;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.CloudService;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.newversion.BroadcastActivity;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowLogdataFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowRoomActivity;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.BroadcastData;
import com.lannomex.bluetooth.anlockblueRent.sqlitedb.DBManager;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The BLE jobs of the menu and of the room and door-control lists, each against a stand-in lock and the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class MenuBleJobTest {
    private static final String MAC = "C4:00:00:00:01:01";
    private final StandInRadio radio = new StandInRadio();
    /**
     * Set only by tests that start the cloud queue; null otherwise.
     */
    private CloudService queue;

    @After
    public void tearDown() throws Exception {
        if (queue != null) {
            // Stopped after each test so the queue's work doesn't carry into the next one.
            AppDriver.stopQueue(queue);
        }
    }

    /** 房间管理: the new room's card (未配锁) tapped, before run, the lock awaiting init picked; the grid once the init is reported. */
    private static AdapterView<?> initNewRoom(MainActivity main, Runnable before) {
        // The only room must still show 未配锁; tapping it opens the ShowScanBleFragment picker
        // instead of a room screen.
        AdapterView<?> grid = oneRoom(main);
        assertNotNull(findItemText(item(grid, 0), "未配锁"));

        item(grid, 0).performClick();
        RecyclerView picker = BleJobSteps.picker(main, "ShowScanBleFragment");
        assertTrue(idleUntil(() -> BleJobSteps.row(picker, MAC) != null, 5000));
        // The row's device-type text marks a lock still awaiting init.
        assertNotNull(AppDriver.findText(BleJobSteps.row(picker, MAC), "设备类型: 门锁(初使化等待)"));
        // before runs after the lock is listed but before it is picked, so a test can change
        // conditions, such as stopping the cloud, between scan and init.
        before.run();
        BleJobSteps.row(picker, MAC).performClick();
        assertEquals("门锁初使化成功", toast("初使化", 10000));
        return grid;
    }

    /** 房间管理 opened; its grid once it lists the one room. */
    private static AdapterView<?> oneRoom(MainActivity main) {
        AppDriver.tapMenu(main, "房间管理");
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.myGrid);
        // Waits for exactly one room, which item(grid, 0) then relies on.
        assertTrue(idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000));
        return grid;
    }

    @Test
    public void newRoomCardInitialisesTheLockAwaitingInitAndTheCloudIsTold() throws Exception {
        RentLockStandIn lock = RentLockStandIn.awaitingInit(MAC, "NEWLOCK");
        radio.add(lock);
        queue = AppDriver.startQueue();
        // Room 101 starts in state 新增, the state whose card shows 未配锁.
        MainActivity main = BleJobSteps.start("新增", "101");
        DataHouse house = BleJobSteps.room("101");
        // The init still completes with the cloud stopped: the lock is written at once and the
        // cloud call is queued.
        AdapterView<?> grid = initNewRoom(main, CloudServer::stop);   // the cloud is down during the set-up
        assertTrue(idleUntil(() -> !radio.isConnected(lock), 2000));
        // Everything written comes from the cloud's room record: lock key (trimmed), room number
        // as name, building, floor 1 and room key.
        assertTrue(lock.isInitialised());
        assertEquals(house.getLockkey().trim(), lock.getLockKey());
        assertEquals("101", lock.getName());
        assertEquals(house.getBuildkey(), lock.getBuilding());
        assertEquals(1, lock.getFloor());
        assertEquals(house.getRoomkey(), lock.getRoom());
        AppDriver.idle(300);
        assertNotNull(findItemText(item(grid, 0), "空置"));

        // the queued SetHouseInit waits for the cloud, then reaches it
        DBManager db = new DBManager(main);
        // The queued SetHouseInit row has failed at least once (repeatcount above 0) while the
        // server is down.
        assertTrue(idleUntil(() -> db.query().size() == 1 && db.query().get(0).repeatcount > 0, 8000));
        CloudServer.start();
        // With the server back, the queue delivers the call and deletes the row, so the table
        // empties.
        assertTrue(idleUntil(() -> db.query().isEmpty(), 8000));
        assertEquals("空闲", BleJobSteps.room("101").getHousestate());
        JsonObject building = JsonParser.parseString(AppDriver.cloud("GetHouseTypeList").data)
                .getAsJsonArray().get(0).getAsJsonObject();
        // The building's counters moved: NotInitNum drops to 0 and the room counts under
        // NotRentNum.
        assertEquals(0, building.get("NotInitNum").getAsInt());
        assertEquals(1, building.get("NotRentNum").getAsInt());

        // reloaded, the room opens its room screen
        main.getSupportFragmentManager().popBackStackImmediate();
        AdapterView<?> reloaded = oneRoom(main);
        assertNotNull(findItemText(item(reloaded, 0), "空置"));
        // An initialised room's card now opens ShowRoomActivity rather than the scan picker.
        item(reloaded, 0).performClick();
        assertEquals(ShowRoomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockInitWritesTheCheckinDefaultUser() throws Exception {
        RentLockStandIn lock = RentLockStandIn.awaitingInit(MAC, "NEWLOCK");
        radio.add(lock);
        MainActivity main = BleJobSteps.start("新增", "101");
        // 入住默认设置 as SetInitAddUserFragment saves it
        main.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).edit().putBoolean("SETISADD", true)
                .putString("SETUSERNAME", "前台").putString("SETPASS", "8888").putString("SETOPENPASS", "6666")
                .putString("SETSTARTTIME", "2030-01-01 12:00").putString("SETENDTIME", "2030-02-01 12:00").commit();
        initNewRoom(main, () -> { });

        // The init wrote the default user saved in ANLOCKSHARE just before: one user with that
        // name, door pass and validity window.
        assertEquals(1, lock.getUsers().size());
        RentLockStandIn.User user = lock.getUsers().get(0);
        assertEquals("前台", user.name);
        // The lock holds the login pass as the first 12 bytes of its MD5, as SecurityEncode
        // computes it.
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("8888"), 12), user.passMd5);
        assertEquals("6666", user.doorPass);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2030-01-01 12:00", f.format(user.validStart));
        assertEquals("2030-02-01 12:00", f.format(user.validEnd));
    }

    @Test
    public void doorControlInitWritesTheDeviceAndTheCloudKeepsItsMac() throws Exception {
        // Reports device type 3, so this lock can be chosen in the 门禁管理 init.
        RentLockStandIn door = new RentLockStandIn(MAC, "DOOR", BleJobSteps.APART_KEY, BleJobSteps.LOCK_PASS) {
            @Override
            protected int deviceType() {
                return 3;
            }
        };
        radio.add(door);
        MainActivity main = BleJobSteps.start("空闲");
        // Door control record 东门 in building 1, floor 2; the init writes these to the device.
        BleJobSteps.ok(AppDriver.cloud("DoorControlAddNew", "name", "东门", "content", "大门", "roombuild", "1", "roomfloor", "2"));
        AppDriver.tapMenu(main, "门禁管理");
        AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.doorControlGrid);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));

        // The item's popup entry 初使化门禁 opens the ShowScanBleFragment picker.
        AppDriver.pickPopup(item(list, 0), "初使化门禁");
        BleJobSteps.pick(main, "ShowScanBleFragment", MAC);
        assertEquals("初使化门锁成功", toast("初使化", 10000));
        assertEquals("东门", door.getName());
        assertEquals(1, door.getBuilding());
        assertEquals(2, door.getFloor());
        JsonObject record = JsonParser.parseString(AppDriver.cloud("DoorControlGetListForApart").data)
                .getAsJsonArray().get(0).getAsJsonObject();
        // The cloud keeps the device's MAC on the record; after a short idle the list shows it
        // too.
        assertEquals(MAC, record.get("mac").getAsString());
        AppDriver.idle(300);
        assertNotNull(findItemText(item(list, 0), "MAC地址:  " + MAC));
    }

    @Test
    public void lockStatusShowsTheLockAndWritesAMissingRoomFromTheCloud() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        DataHouse house = BleJobSteps.room("101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, house);
        // Building, floor and room are zeroed on the lock, so opening its status must write them
        // from the cloud.
        lock.setBuildingFloorRoom(0, 0, 0);
        lock.addUser("张三", "1234", "", null, null);
        // Voltage 48 is shown as 4.8V in the row; the rssi appears as given.
        lock.setVoltage(48);
        lock.setRssi(-75);
        AppDriver.tapMenu(main, "锁状态查看");
        RecyclerView picker = BleJobSteps.picker(main, "ShowLogdataFragment");
        assertTrue(idleUntil(() -> BleJobSteps.row(picker, MAC) != null, 5000));
        View row = BleJobSteps.row(picker, MAC);
        assertNotNull(AppDriver.findText(row, "设备类型: 门锁"));
        assertNotNull(AppDriver.findText(row, "设备电压: 4.8V"));
        assertNotNull(AppDriver.findText(row, "信号强度: -75"));
        assertTrue(row.findViewById(R.id.item_imglockkey).isShown());

        row.performClick();
        // Tapping the row reads the lock; with no building or floor set, it writes the cloud's
        // values and reports success.
        assertEquals("门锁楼栋楼层设置成功", toast("楼栋楼层", 10000));
        assertEquals(house.getBuildkey(), lock.getBuilding());
        assertEquals(house.getFloorkey(), lock.getFloor());
        assertEquals(house.getRoomkey(), lock.getRoom());
        View screen = main.findViewById(R.id.fragment_container);
        assertNotNull(AppDriver.findText(screen, "锁名称:  101"));
        assertNotNull(AppDriver.findText(screen, "用户数量:  1人"));
        assertNotNull(AppDriver.findText(screen, "电压:  4.8V"));
        assertNotNull(AppDriver.findText(screen, "ROM版本:  V2.1.0"));
        // The lock-clock text after its label must parse and lie within a minute of now.
        String clock = ((TextView) main.findViewById(R.id.txtinfotime)).getText().toString().substring("锁内时钟:  ".length());
        assertTrue(clock, Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(clock).getTime()
                - System.currentTimeMillis()) < 60000);
        // the picker kept the lock it heard in the local patrol log
        BroadcastData heard = new DBManager(main).QueryBroadcastLog(main.mainApp.apart.getApartid().trim()).get(0);
        assertEquals("101", heard.roomno);
        assertEquals(AppDriver.ADMIN, heard.username);
    }

    @Test
    public void pickerMadeAgainKeepsItsTitleAndListsTheLocks() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        BleJobSteps.lockOf(radio, MAC, BleJobSteps.room("101"));
        // A second MainActivity from the same intent, whose controller can recreate it as a
        // rotation does.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        AppDriver.tapMenu(screen.get(), "锁状态查看");
        screen.recreate();   // as a rotation does
        // After recreate, the picker is looked up again on the new activity; it must keep its
        // title and go on listing the lock.
        RecyclerView picker = BleJobSteps.picker(screen.get(), "ShowLogdataFragment");
        assertEquals("扫描中(锁状态查看)", ((TextView) picker.getRootView().findViewById(R.id.txtscantitle)).getText().toString());
        assertTrue(idleUntil(() -> BleJobSteps.row(picker, MAC) != null, 5000));
    }

    @Test
    public void openDoorShowsProgressThenTheLockLogsTheOpening() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, BleJobSteps.room("101"));
        AppDriver.tapMenu(main, "选房开门");
        BleJobSteps.pick(main, "ShowLogdataFragment", MAC);
        // Fifty milliseconds in, the opening is still running and its progress dialog is shown.
        AppDriver.idle(50);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("BleProgressDialog"));

        assertEquals("开门成功", toast("开门", 10000));
        assertEquals(1, lock.getLog().size());
        // The lock logged one opening, under the name 管理员.
        assertEquals("管理员", lock.getLog().get(0).name);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BleProgressDialog"));
    }

    @Test
    public void openLogListsTheRecordsPageAfterPage() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, BleJobSteps.room("101"));
        for (int i = 1; i <= 25; i++) {
            // Log i is dated 30 − i minutes ago, so 用户1 is the oldest (29 minutes) and 用户25 the
            // newest (5 minutes).
            lock.addLog(0x11, new Date(System.currentTimeMillis() - (30 - i) * 60000L), "用户" + i, 0);
        }
        AppDriver.tapMenu(main, "开锁日志");
        BleJobSteps.pick(main, "ShowLogdataFragment", MAC);
        // The first page holds 20 records, newest first, so 用户25 is at index 0.
        assertTrue(idleUntil(() -> logs(main) != null && logs(main).recordlist.size() == 20, 10000));
        ShowLogdataFragment logs = logs(main);
        assertEquals("手机开门--用户25", logs.recordlist.get(0).getContent());

        ListView list = (ListView) logs.getDialog().findViewById(R.id.logdatalist);
        // Selecting the last loaded row (19) loads the next page: the other five, down to 用户1 at
        // index 24.
        list.setSelection(19);
        assertTrue(idleUntil(() -> logs.recordlist.size() == 25, 10000));
        assertEquals("手机开门--用户5", logs.recordlist.get(20).getContent());
        assertEquals("手机开门--用户1", logs.recordlist.get(24).getContent());
        list.setSelection(24);
        // Scrolling to the end of a page shorter than 20 must not request more: startindex stays
        // at or below 41 for two seconds.
        assertFalse("the short page ends the paging", idleUntil(() -> logs.startindex > 41, 2000));
    }

    private static ShowLogdataFragment logs(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("ShowLogdataFragment");
        // null while the tag is absent or held by another fragment type, so idleUntil conditions
        // can call it before the dialog exists.
        return f instanceof ShowLogdataFragment ? (ShowLogdataFragment) f : null;
    }

    @Test
    public void patrolMarksTheRoomsHeardWithTheirVoltageAndUploads() throws Exception {
        // Two rooms, but only 101 gets a lock on the radio, with voltage 36 (shown as 3.6V).
        MainActivity main = BleJobSteps.start("空闲", "101", "102");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, BleJobSteps.room("101"));
        lock.setVoltage(36);
        AppDriver.tapMenu(main, "门锁巡查");
        BroadcastActivity patrol = Robolectric.buildActivity(BroadcastActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rooms = (RecyclerView) patrol.findViewById(R.id.recycler_broadcast);
        // Waits until both room rows are bound, so positions 0 and 1 can be inspected.
        assertTrue(idleUntil(() -> rooms.getAdapter() != null && rooms.findViewHolderForAdapterPosition(1) != null, 5000));

        View start = patrol.findViewById(R.id.btn_broad_start);
        start.performClick();
        assertTrue(idleUntil(() -> AppDriver.findText(rooms, "门锁电压:3.6V") != null, 5000));
        assertNotNull(AppDriver.findText(rooms.findViewHolderForAdapterPosition(0).itemView, "门锁电压:3.6V"));
        // Row 1 (room 102, no lock heard) still carries its 门锁电压: text.
        assertNotNull(AppDriver.findText(rooms.findViewHolderForAdapterPosition(1).itemView, "门锁电压:"));

        AppDriver.idle(1000);
        // A second tap, a second later, leads to the upload: 101's RoomVol then reaches the cloud,
        // while 102's stays 0.
        start.performClick();
        assertTrue(idleUntil(() -> patrolled("101") != 0, 5000));
        assertEquals(0, patrolled("102"));
    }

    /** The RoomVol the cloud keeps for the room's last patrol. */
    private static long patrolled(String houseNo) {
        // Reads the cloud's broadcast list for 1号楼 and returns the room's RoomVol, or -1 if the
        // room isn't listed.
        try {
                for (com.google.gson.JsonElement e : JsonParser.parseString(AppDriver.cloud("GetHouseListForBroadcast",
                    "housetype", BleJobSteps.BUILDING).data).getAsJsonArray()) {
                if (e.getAsJsonObject().get("HouseNo").getAsString().equals(houseNo)) {
                    return e.getAsJsonObject().get("RoomVol").getAsLong();
                }
            }
        } catch (Exception ex) {
            // Wrapped as an AssertionError, so the method can be called from idleUntil conditions
            // without a throws clause.
            throw new AssertionError(ex);
        }
        return -1;
    }
}
