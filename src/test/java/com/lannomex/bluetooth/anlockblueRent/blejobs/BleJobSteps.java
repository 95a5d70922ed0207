/*
 * Static helpers shared by the BLE job tests in this package. start creates building 1号楼 and its
 * floor-1 rooms through AppDriver.cloud, then logs in through the 帮助 menu. room reads a room back
 * from the cloud, and lockOf puts a RentLockStandIn keyed from that DataHouse on the StandInRadio.
 * openRoom and guestPage go through 房间管理 to a ShowRoomActivity once it has logged in to the lock,
 * and keep its controller in roomScreen. pick and row find a device in a scan picker dialog by its
 * MAC text.
 */
package com.lannomex.bluetooth.anlockblueRent.blejobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;

import com.lannomex.bluetooth.anlockblueRent.newversion.ShowRoomActivity;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Steps the *BleJobTest classes share: rooms made in the cloud, the scan picker. */
final class BleJobSteps {
    /** What the app logs in to a lock with: the apartment's key and ApartPass, as the cloud sends them. */
    static final String APART_KEY = "5A3C";
    /**
     * Taken from the cloud server, so the lock's pass and the ApartPass the cloud sends always
     * agree.
     */
    static final String LOCK_PASS = CloudServer.APART_PASS;
    static final String BUILDING = "1号楼";

    private BleJobSteps() {
    }

    /** The app started; building 1号楼 with rooms (floor 1, in the state given) in the cloud; then logged in as admin. */
    static MainActivity start(String state, String... houseNos) throws Exception {
        MainActivity main = AppDriver.start();
        ok(AppDriver.cloud("AddHouseType", "typename", BUILDING));
        for (String no : houseNos) {
            // Every room gets floor 1 and the same state string; ok fails the test on any refused
            // cloud call.
            ok(AppDriver.cloud("AddHouseNew", "type", BUILDING, "houseno", no, "floor", "1", "rent", state));
        }
        AppDriver.tapMenu(main, "帮助");
        AppDriver.login(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        // Pops the page the 帮助 tap opened, leaving the menu grid for the caller.
        main.getSupportFragmentManager().popBackStackImmediate();
        return main;
    }

    /** An initialised lock of the apartment keyed for the room, with its building/floor/room, put on air. */
    static RentLockStandIn lockOf(StandInRadio radio, String mac, DataHouse house) {
        // lockOf needs a room read back through room(), since the lock key and the building, floor
        // and room keys come from the cloud's record.
        RentLockStandIn lock = new RentLockStandIn(mac, house.getHouseno(), APART_KEY, LOCK_PASS);
        lock.setLockKey(house.getLockkey());
        lock.setBuildingFloorRoom(house.getBuildkey(), house.getFloorkey(), house.getRoomkey());
        radio.add(lock);
        return lock;
    }

    /** The last room screen openRoom started (to recreate it as a rotation does). */
    static ActivityController<ShowRoomActivity> roomScreen;

    /** 房间管理, the room's card tapped: its room screen, once it has logged in to the lock and read its users. */
    static ShowRoomActivity openRoom(MainActivity main, RentLockStandIn lock) {
        AppDriver.tapMenu(main, "房间管理");
        final AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.myGrid);
        assertTrue(AppDriver.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000));
        AppDriver.item(grid, 0).performClick();
        // Robolectric records the started intent without starting the activity, so the room screen
        // is built from that intent here.
        roomScreen = Robolectric.buildActivity(ShowRoomActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final ShowRoomActivity room = roomScreen.get();
        // Read before waiting: the screen counts as ready only once it lists as many users as the
        // lock holds.
        final int users = lock.getUsers().size();
        assertTrue("lock ready", AppDriver.idleUntil(() -> room.isReady && room.lockuserlist.size() == users
                && room.getSupportFragmentManager().findFragmentByTag("bleProgressDialog") == null, 10000));
        // A further half second of looper time lets work posted after the ready point run.
        AppDriver.idle(500);
        return room;
    }

    /** 张三 checked in to the room (cloud rent and lock user, password 1234); the room screen opened on his page. */
    static ShowRoomActivity guestPage(MainActivity main, DataHouse house, RentLockStandIn lock) throws Exception {
        // The stay runs from an hour ago to 48 hours ahead, so the rent window already covers the
        // present.
        Date start = new Date(System.currentTimeMillis() - 3600 * 1000L);
        Date end = new Date(System.currentTimeMillis() + 48 * 3600 * 1000L);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ok(AppDriver.cloud("AddRentinNetwork", "houseid", house.getHouseid(), "username", "张三",
                "loginpass", "1234", "rentmoney", "0", "renttime1", f.format(start), "renttime2", f.format(end)));
        // The same user is written to the lock, so the room screen reads back one guest.
        lock.addUser("张三", "1234", "1234", start, end);
        final ShowRoomActivity room = openRoom(main, lock);
        final ListView guests = (ListView) room.findViewById(R.id.listviewguest);
        assertTrue(AppDriver.idleUntil(() -> guests.getAdapter() != null && guests.getAdapter().getCount() == 1, 5000));
        // Opens the only guest's page; its add-card button becomes enabled once the page is set
        // up.
        guests.performItemClick(AppDriver.item(guests, 0), 0, 0);
        assertTrue(AppDriver.idleUntil(() -> room.findViewById(R.id.btnroomrentaddcard) != null
                && room.findViewById(R.id.btnroomrentaddcard).isEnabled(), 3000));
        return room;
    }

    /** The room as the cloud keeps it. */
    static DataHouse room(String houseNo) throws Exception {
        List<DataHouse> rooms = new Gson().fromJson(ok(AppDriver.cloud("GetHouseListForApart", "housetype", BUILDING)).data,
                new TypeToken<ArrayList<DataHouse>>() {}.getType());
        for (DataHouse house : rooms) {
            // House numbers are compared after trim, so padding in the cloud's value doesn't stop
            // a match.
            if (house.getHouseno().trim().equals(houseNo)) {
                return house;
            }
        }
        throw new AssertionError("no room " + houseNo);
    }

    static DataResult ok(DataResult result) {
        // A resultCode of 1 is success; any other code fails the test with the cloud's message.
        assertEquals(result.message, 1, result.resultCode);
        return result;
    }

    /** The scan picker shown under this tag lists the device (waits for it); its row is tapped. */
    static void pick(MainActivity main, String tag, String mac) {
        final RecyclerView list = picker(main, tag);
        // Rows appear as scan results arrive, so the lookup is retried until the MAC shows or five
        // seconds pass.
        assertTrue("listed " + mac, AppDriver.idleUntil(() -> row(list, mac) != null, 5000));
        row(list, mac).performClick();
    }

    static RecyclerView picker(MainActivity main, String tag) {
        assertTrue("picker " + tag, AppDriver.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 2000));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The list lives in the dialog's own window, hence the lookup through getDialog().
        return (RecyclerView) picker.getDialog().findViewById(R.id.recycler_scanble);
    }

    /** The picker's row of this device, or null. */
    static View row(RecyclerView list, String mac) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only bound view holders are searched; a position without one yields no match.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && AppDriver.findText(holder.itemView, "MAC地址: " + mac) != null) {
                return holder.itemView;
            }
        }
        return null;
    }
}
