/*
 * Covers the room screen that opens when a room card in 房间管理 is tapped; Robolectric builds it from
 * the intent the tap started, and it runs against the cloud server in the stubs package.
 * startWithRooms seeds two rooms and keeps their lock keys, which rent uses to look up stored
 * rents. openRoom sets the room field that type, fillGuest and the assertions all read. The tests
 * take guests through registering, editing, renewing and checking out. They also cover a net-lock
 * check-in with SMS followed by freeze and a password change, and the colour of an overdue stay.
 * The last test covers two failures: a network error, and an expired token that ends the login.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.findItemText;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idle;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.item;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.RentHouseFragment;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The room screen (ShowRoomActivity from a room card): its rents, adding and editing a guest on the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class RoomScreenJobTest {

    private MainActivity main;
    private ShowRoomActivity room;
    /**
     * Lock keys read back from the cloud after seeding; a room's rents are fetched by this key,
     * not by room number.
     */
    private String lockKey101;
    private String lockKey102;

    /** 东楼: 101 (a plain lock, 张三 registered, his stay over) and 102 (a net lock); the SMS account open; admin logged in. */
    private void startWithRooms() throws Exception {
        main = AppDriver.start();
        // Opened first, so that the SMS check-in later is counted against this account.
        cloud("OpenSmsAccount");
        cloud("AddHouseType", "typename", "东楼");
        String h101 = cloud("AddHouseNew", "type", "东楼", "houseno", "101", "floor", "1", "rent", "空闲").data;
        String h102 = cloud("AddHouseNew", "type", "东楼", "houseno", "102", "floor", "1", "rent", "空闲").data;
        // Locktype 1 makes 102 a net lock, which turns its check-in button into the
        // network-writing form.
        cloud("SetHouseLockType", "houseid", h102, "locktype", "1");
        // This stay ended in 2020, which is why its time is later shown in the alert colour.
        cloud("AddRentin", "houseid", h101, "username", "张三", "loginpass", "1234", "rentmoney", "0",
                "renttime1", "2020-01-01 12:00", "renttime2", "2020-02-01 12:00");
        JsonArray rooms = JsonParser.parseString(cloud("GetHouseListForApart", "housetype", "东楼").data).getAsJsonArray();
        // Rooms come back in seeding order, so index 0 is 101 and index 1 is 102.
        lockKey101 = rooms.get(0).getAsJsonObject().get("Lockkey").getAsString();
        lockKey102 = rooms.get(1).getAsJsonObject().get("Lockkey").getAsString();
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
    }

    /** Taps the room card at position in 房间管理; the room screen opens with its rents listed. */
    private ListView openRoom(int position, final int rents) {
        AppDriver.tapMenu(main, "房间管理");
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.myGrid);
        // Both rooms must be in the grid before the card at position is tapped.
        assertTrue(AppDriver.listed(grid, 2));
        item(grid, position).performClick();
        // The card tap starts ShowRoomActivity by intent; building it here lets the test reach its
        // views.
        room = Robolectric.buildActivity(ShowRoomActivity.class, AppDriver.nextStarted(main)).setup().get();
        final ListView list = (ListView) room.findViewById(R.id.listviewguest);
        // rents is the count expected for the room: 1 for 101, which has its seeded guest, and 0
        // for 102.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rents, 5000));
        return list;
    }

    /**
     * Reads views from room, so openRoom must have run first.
     */
    private void type(int id, String text) {
        ((TextView) room.findViewById(id)).setText(text);
    }

    /** The add-guest screen from the list's button, filled in (a stay to 2030-12-31 12:00). */
    private void fillGuest(String name, String mobile) {
        room.findViewById(R.id.fabaddguest).performClick();
        // Waits just over a second before typing, the same pause these tests give every guest page
        // before using it.
        idle(1100);
        type(R.id.beditrentaddname, name);
        type(R.id.beditrentaddmobile, mobile);
        type(R.id.beditrentaddpwd, "246810");
        type(R.id.beditrentadddateend, "2030-12-31");
        type(R.id.beditrentaddtimeend, "12:00");
    }

    /**
     * Fetches the rents on a lock key from the cloud and returns the first whose CustName matches,
     * or null once that guest has checked out.
     */
    private static JsonObject rent(String lockKey, String name) throws Exception {
        for (com.google.gson.JsonElement e : JsonParser.parseString(cloud("GetRentHouseList", "lockKey", lockKey).data)
                .getAsJsonArray()) {
            if (e.getAsJsonObject().get("CustName").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Index 0 is 101, since rooms come back in seeding order.
     */
    private static JsonObject room101() throws Exception {
        return JsonParser.parseString(cloud("GetHouseListForApart", "housetype", "东楼").data).getAsJsonArray()
                .get(0).getAsJsonObject();
    }

    /** The live java.util.Timer threads (the guest pages check the lock every second). */
    private static long timers() {
        // Counts threads by the default name java.util.Timer gives its thread, so other unnamed
        // timers count too; the tests only compare against a count taken earlier.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The colour of the stay's time in the list's row at position, as the list shows it. */
    private static int timeColour(ListView list, int position) {
        // position is a child index, so it matches the adapter position only while the list has
        // not scrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.txtrenttime)).getCurrentTextColor();
    }

    @Test
    public void registerOnlyThenSaveRenewCheckOut() throws Exception {
        startWithRooms();
        final ListView list = openRoom(0, 1);
        // Taken once the room screen is open, so the guest pages opened below must leave no extra
        // timer threads behind.
        final long timersBefore = timers();
        assertNotNull(findItemText(item(list, 0), "姓名:张三"));

        fillGuest("李四", "13800000001");
        // The plain lock's check-in only registers the guest, so the rent is stored with state 登记.
        room.findViewById(R.id.btnroomcheckinnet).performClick();
        assertEquals("租客:李四登记成功", toast("李四登记", 5000));
        assertEquals("房间:101 出租 租客:2人", room.getTitle().toString());
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 3000));
        assertEquals("登记", rent(lockKey101, "李四").get("State").getAsString());
        assertEquals(2, room101().get("RentCount").getAsInt());
        // The cloud's RentCount and the card cached for 房间管理 must both go from 1 to 2.
        assertEquals(2, ((RentHouseFragment.CardExample) main.mainApp.tempcards.get(0)).house.getRentcount());

        // The new guest is row 1, after the guest already there.
        list.performItemClick(item(list, 1), 1, 1);
        idle(1100);
        type(R.id.beditrentaddmobile, "13900000002");
        room.findViewById(R.id.btnroomrentsave).performClick();
        assertEquals("李四资料修改成功", toast("资料修改", 5000));
        assertEquals("13900000002", rent(lockKey101, "李四").get("Mobile").getAsString());
        // The edit page closes itself after saving; waiting for its fragment tag to go keeps the
        // next tap off the old page.
        assertTrue(idleUntil(() -> room.getSupportFragmentManager().findFragmentByTag("guestEditFragment") == null, 3000));

        list.performItemClick(item(list, 1), 1, 1);
        idle(1100);
        room.findViewById(R.id.btnroomrentrenew).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Months are zero-based, so (2031, 0, 15) is 15 January 2031, which the cloud stores as
        // 2031-01-15T00:00:00.
        picker.getDatePicker().updateDate(2031, 0, 15);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("李四续租成功", toast("续租", 5000));
        assertEquals("2031-01-15T00:00:00", rent(lockKey101, "李四").get("RentDateEnd").getAsString());

        idle(1100);
        // The renew leaves the edit page open, so check-out is tapped on the same page.
        room.findViewById(R.id.btnroomrentexit).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("李四退房成功", toast("退房", 5000));
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 3000));
        assertEquals(null, rent(lockKey101, "李四"));
        // Check-out drops both the cloud count and the cached card count back to 1.
        assertEquals(1, room101().get("RentCount").getAsInt());
        assertEquals(1, ((RentHouseFragment.CardExample) main.mainApp.tempcards.get(0)).house.getRentcount());
        // Polls because the timer threads end a little after their pages close.
        assertTrue("the closed pages' timers end", idleUntil(() -> timers() <= timersBefore, 3000));
    }

    @Test
    public void stayOverIsShownUntilRenewed() throws Exception {
        startWithRooms();
        final ListView list = openRoom(0, 1);
        // R.color.alert marks a stay past its end; 101's seeded stay ended in 2020.
        final int alert = ContextCompat.getColor(room, R.color.alert);
        idle(300);
        assertEquals(alert, timeColour(list, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1100);
        room.findViewById(R.id.btnroomrentrenew).performClick();
        ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).getDatePicker().updateDate(2031, 0, 15);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("张三续租成功", toast("续租", 5000));
        // After renewing to 2031 the same row must lose the alert colour once the list reloads.
        assertTrue(idleUntil(() -> timeColour(list, 0) != alert, 3000));
    }

    @Test
    public void netLockCheckInWithSmsThenFreezePasswordCheckOut() throws Exception {
        startWithRooms();
        // Room 102 has no rents, so its list settles empty before the pull.
        final ListView list = openRoom(1, 0);
        idle(1000);
        ((PtrFrameLayout) room.findViewById(R.id.guest_header_list_view_frame)).autoRefresh();   // pulled again, still empty
        idle(1000);

        fillGuest("王五", "13800000003");
        ((Switch) room.findViewById(R.id.switchsendsms)).setChecked(true);
        TextView checkin = (TextView) room.findViewById(R.id.btnroomcheckinnet);
        // The button shows the net-lock check-in text only once the room's data has loaded, so the
        // test waits for that text before tapping.
        assertTrue(idleUntil(() -> checkin.getText().toString().equals("入住(联网写入)"), 3000));
        checkin.performClick();
        assertEquals("短信已发送:13800000003", toast("短信已发送", 5000));
        JsonObject rent = rent(lockKey102, "王五");
        // A net-lock check-in stores state 入住, unlike the plain lock's 登记.
        assertEquals("入住", rent.get("State").getAsString());
        assertEquals(1, JsonParser.parseString(cloud("GetSmsUserInfo").data).getAsJsonObject()
                .get("SmsUseCount").getAsInt());
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 3000));
        assertEquals("房间:102 出租 租客:1人", room.getTitle().toString());
        assertNull("no empty-list text over the guest", AppDriver.findText(room.getWindow().getDecorView(), "暂无数据"));

        list.performItemClick(item(list, 0), 0, 0);
        idle(300);
        final TextView freeze = (TextView) room.findViewById(R.id.btnroomrentaddcard);
        // For a net-lock rent this button reads 冻结用户; the wait lets the page finish filling in
        // before the tap.
        assertTrue(idleUntil(() -> freeze.getText().toString().equals("冻结用户"), 3000));
        freeze.performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("王五冻结/解冻成功", toast("冻结", 5000));
        // Confirming the dialog must set Freeze to true on the cloud.
        assertTrue(rent(lockKey102, "王五").get("Freeze").getAsBoolean());

        room.findViewById(R.id.btnroomrenteditpass).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("135790");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("密码修改成功", toast("密码修改", 5000));
        assertEquals("135790", rent(lockKey102, "王五").get("OpenPass").getAsString());

        room.findViewById(R.id.btnroomrentexit).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("王五退房成功", toast("退房", 5000));
        assertEquals(null, rent(lockKey102, "王五"));
        // Once the only guest leaves, the room returns to 空闲 both on the cloud and in the screen's
        // curhouse.
        assertEquals("空闲", JsonParser.parseString(cloud("GetHouseListForApart", "housetype", "东楼").data)
                .getAsJsonArray().get(1).getAsJsonObject().get("Rent").getAsString());
        assertTrue(idleUntil(() -> room.curhouse.getHousestate().equals("空闲"), 3000));
    }

    @Test
    public void networkErrorIsAnErrorAndAnUnknownTokenEndsTheLogin() throws Exception {
        startWithRooms();
        openRoom(0, 1);
        fillGuest("赵六", "13800000004");

        // With the server down, check-in must fail with a toast starting 网络错误: instead of
        // reporting success.
        CloudServer.stop();
        room.findViewById(R.id.btnroomcheckinnet).performClick();
        String shown = toast("网络错误", 5000);
        assertTrue(shown, shown.startsWith("网络错误:"));

        CloudServer.start();
        // An expired token must close the room screen and clear loginState, not just show an
        // error; the wait before tapping gives the page its usual second.
        CloudServer.expireToken(main.mainApp.dataLogin.token);
        idle(1100);
        room.findViewById(R.id.btnroomcheckinnet).performClick();
        assertTrue(idleUntil(room::isFinishing, 5000));
        assertFalse(main.mainApp.loginState);
    }
}
