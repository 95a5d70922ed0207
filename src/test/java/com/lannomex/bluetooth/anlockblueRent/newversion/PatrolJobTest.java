/*
 * Covers the lock patrol screen, which the menu starts as a separate activity; each test builds it
 * from the intent MainActivity started. Rooms for the chosen building come from the cloud server
 * in the stubs package. A RentLockStandIn added to a StandInRadio supplies what is heard during a
 * patrol. Pressing Back and confirming uploads the patrol, and the cloud then records the admin as
 * writer for the heard rooms only. Further tests cover a patrol started and stopped with the
 * network down, and a low-voltage colour that must stay with its row while recycled views scroll.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idle;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 门锁巡查 (BroadcastActivity): the chosen building's rooms from the cloud; Back during a patrol uploads it. */
@RunWith(RobolectricTestRunner.class)
public class PatrolJobTest {

    @Test
    public void chosenBuildingListedAndBackUploadsThePatrol() throws Exception {
        MainActivity main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        cloud("AddHouseType", "typename", "西楼");
        cloud("AddHouseNew", "type", "东楼", "houseno", "101", "floor", "1", "rent", "空闲");
        for (String no : new String[]{"201", "202", "203"}) {
            cloud("AddHouseNew", "type", "西楼", "houseno", no, "floor", "2", "rent", "空闲");
        }
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        // The lock answers as room 202, so of 西楼's three rooms only 202 should be heard.
        RentLockStandIn lock = new RentLockStandIn("C4:00:00:00:02:02", "202", "5A3C", CloudServer.APART_PASS);
        // A voltage of 41 is shown as 4.1V once the lock is heard.
        lock.setVoltage(41);
        new StandInRadio().add(lock);

        AppDriver.tapMenu(main, "门锁巡查");
        // Robolectric does not launch started activities itself, so the patrol screen is built
        // from the intent the menu tap left on the main activity.
        BroadcastActivity patrol = Robolectric.buildActivity(BroadcastActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView rooms = (RecyclerView) patrol.findViewById(R.id.recycler_broadcast);
        // The building spinner starts on 东楼, whose single room must load first; selecting position
        // 1 then switches to 西楼's three rooms.
        assertTrue(idleUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() == 1, 5000));
        ((Spinner) patrol.findViewById(R.id.spinner_build)).setSelection(1);
        assertTrue(idleUntil(() -> rooms.getAdapter().getItemCount() == 3, 5000));

        patrol.findViewById(R.id.btn_broad_start).performClick();
        // Waiting for the voltage text proves the lock was heard and its row updated before the
        // patrol ends.
        assertTrue(idleUntil(() -> AppDriver.findText(rooms, "门锁电压:4.1V") != null, 5000));
        patrol.onBackPressed();
        // Back during a patrol asks first; the positive button uploads the patrol and finishes the
        // activity.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(patrol::isFinishing, 5000));
        for (JsonElement e : JsonParser.parseString(cloud("GetHouseListForBroadcast", "housetype", "西楼").data)
                .getAsJsonArray()) {
            JsonObject room = e.getAsJsonObject();
            boolean heard = room.get("HouseNo").getAsString().equals("202");
            // Only room 202 carries the admin as WriteUser; rooms never heard keep an empty value.
            assertEquals(heard ? AppDriver.ADMIN : "", room.get("WriteUser").getAsString());
        }
    }

    /** 门锁巡查 tapped: the patrol screen. */
    private static BroadcastActivity patrol(MainActivity main) {
        // Every test after the first gets its patrol screen this way, already set up.
        AppDriver.tapMenu(main, "门锁巡查");
        return Robolectric.buildActivity(BroadcastActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void patrolStartedAndStoppedWithoutItsRoomList() throws Exception {
        MainActivity main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        // With the server down the room list request fails, which shows the network error toast
        // checked below.
        CloudServer.stop();
        TextView start = (TextView) patrol(main).findViewById(R.id.btn_broad_start);
        assertTrue(AppDriver.toast("网络请求出错", 5000).startsWith("网络请求出错"));
        // Start, wait past a second, then tap again: with no room list, the second tap must still
        // stop the patrol, bringing the button back to its start text.
        start.performClick();
        idle(1100);
        start.performClick();
        assertEquals("开始巡查", start.getText().toString());
    }

    @Test
    public void lowVoltageColourStaysWithItsRoomWhileScrolling() throws Exception {
        MainActivity main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        JsonArray last = new JsonArray();   // the last patrol: 101 at 3.6 V, the others at 6.0 V
        for (int no = 101; no <= 112; no++) {
            cloud("AddHouseNew", "type", "东楼", "houseno", String.valueOf(no), "floor", "1", "rent", "空闲");
            JsonObject record = new JsonObject();
            record.addProperty("apartid", "1");
            record.addProperty("roomno", String.valueOf(no));
            // para carries the voltage above the low byte: 36 << 8 = 9216 for 101 and 60 << 8 =
            // 15360 for the rest.
            record.addProperty("para", (no == 101 ? 36 : 60) << 8);
            last.add(record);
        }
        // Stored as the last patrol, so the screen shows these voltages without any lock being
        // heard.
        cloud("UpdateBroadcastData", "datajson", last.toString());
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        BroadcastActivity patrol = patrol(main);
        RecyclerView rooms = (RecyclerView) patrol.findViewById(R.id.recycler_broadcast);
        assertTrue(idleUntil(() -> rooms.getAdapter() != null && rooms.getChildCount() > 0, 5000));
        int low = ContextCompat.getColor(patrol, R.color.alert2);
        // Twenty scrolls of 60 px push rows off screen so their views get reused. Every visible
        // row must show the alert colour only at adapter position 0 (room 101) and white
        // everywhere else, which catches a colour left behind on a reused view.
        for (int step = 0; step < 20; step++) {
            rooms.scrollBy(0, 60);
            for (int i = 0; i < rooms.getChildCount(); i++) {
                View row = rooms.getChildAt(i);
                int colour = ((TextView) row.findViewById(R.id.item_vol)).getCurrentTextColor();
                assertEquals(rooms.getChildAdapterPosition(row) == 0 ? low : Color.WHITE, colour);
            }
        }
    }
}
