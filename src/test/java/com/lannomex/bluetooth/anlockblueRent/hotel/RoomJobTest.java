/*
 * Drives the room-management screens end to end under Robolectric against the cloud server from
 * the stubs package. Each test seeds buildings and rooms through cloud calls and logs in as admin
 * from the menu. It then taps through the fragments and checks both the toasts and the rooms the
 * cloud has stored. The helpers all read views through main, so startWithRooms or the test itself
 * must set it before openRooms, backOnRooms or any tap runs. Some tests turn on engineer mode,
 * which is a static flag, so tearDown turns it off again after every test.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.findItemText;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idle;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.item;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pickPopup;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 房间管理 (RentHouseFragment, RentAddHouseFragment, RentAddHouseMore): every cloud job on rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class RoomJobTest {

    /**
     * Set by startWithRooms or by the test itself; every helper finds its views through this
     * activity, so it must be set before any of them runs.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // engineerMode is a static field, so a test that sets it would otherwise leave it on for
        // the tests that run after it.
        GlobalData.engineerMode = false;
    }

    /** Buildings 东楼 and 西楼, 西楼 with 201 (新增), 202 (空闲) and 203 rented; then the admin logs in. */
    private void startWithRooms() throws Exception {
        main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        cloud("AddHouseType", "typename", "西楼");
        cloud("AddHouseNew", "type", "西楼", "houseno", "201", "floor", "2", "rent", "新增");
        cloud("AddHouseNew", "type", "西楼", "houseno", "202", "floor", "2", "rent", "空闲", "remark", "临街");
        // AddHouseNew returns the new room's id in data, and AddRentin needs that id to tie the
        // rent to 203; 201 and 202 get no rent.
        String rented = cloud("AddHouseNew", "type", "西楼", "houseno", "203", "floor", "2", "rent", "空闲").data;
        // This rent is what makes 203 show 1人 in the grid and what later stops it from being
        // deleted.
        cloud("AddRentin", "houseid", rented, "username", "张三", "loginpass", "1234",
                "renttime1", "2030-01-01 12:00", "renttime2", "2030-02-01 12:00");
        // Login comes only after all the cloud seeding, so every screen opened afterwards reads
        // the full set of rooms.
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
    }

    /** Opens 房间管理 on this building; returns its grid once it shows that many rooms. */
    private AdapterView<?> openRooms(int building, final int rooms) {
        AppDriver.tapMenu(main, "房间管理");
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.myGrid);
        assertTrue(AppDriver.listed(grid, 0));   // 东楼 has no rooms
        ((Spinner) main.findViewById(R.id.spitype)).setSelection(building);
        // building is a spinner position; in these tests 1 selects 西楼 and its three rooms, after
        // the first building has settled at zero.
        assertTrue(AppDriver.listed(grid, rooms));
        return grid;
    }

    /** Waits for a save to return to the rooms screen. */
    private void backOnRooms() {
        // Polls for up to 3000 ms because the grid comes back only after the save's cloud call
        // returns; while the edit or add screen is still showing, the grid is null.
        assertTrue(idleUntil(() -> main.findViewById(R.id.myGrid) != null, 3000));
    }

    /**
     * Reads the building's rooms straight from the cloud, not from the UI. It returns the first
     * room whose HouseNo matches, or null when none does, which is how a deletion is checked.
     */
    private static JsonObject room(String building, String no) throws Exception {
        for (JsonElement e : JsonParser.parseString(cloud("GetHouseListForApart", "housetype", building).data)
                .getAsJsonArray()) {
            if (e.getAsJsonObject().get("HouseNo").getAsString().equals(no)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void listSearchLockTypeEditDeleteThenBack() throws Exception {
        startWithRooms();
        GlobalData.engineerMode = true;   // shows the lock-type items (entering it: SettingsJobTest)
        AdapterView<?> grid = openRooms(1, 3);
        // The grid follows the seeding order 201, 202, 203: the 新增 room shows 未配锁, the vacant one
        // 空置, and the rented one its guest count.
        assertNotNull(findItemText(item(grid, 0), "未配锁"));
        assertNotNull(findItemText(item(grid, 1), "空置"));
        assertNotNull(findItemText(item(grid, 2), "1人"));

        ((EditText) main.findViewById(R.id.beditsearchhouse)).setText("203");
        // Typing 203 in search scrolls the grid to position 2 instead of filtering it; the later
        // picks at positions 1 and 2 rely on all three items still being there.
        assertEquals(2, shadowOf((AbsListView) grid).getSmoothScrolledPosition());

        pickPopup(item(grid, 1), "设为联网公寓锁");
        assertEquals("锁类型设置成功", toast("锁类型设置", 5000));
        // Locktype 1 on the cloud is what the 联网公寓锁 choice stores for 202.
        assertEquals(1, room("西楼", "202").get("Locktype").getAsInt());

        // a rented room is not deleted; an unrented one is
        pickPopup(item(grid, 2), "删除房间");
        assertEquals("不可以删除该房!", toast("不可以删除", 3000));
        pickPopup(item(grid, 0), "删除房间");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除操作成功", toast("删除操作成功", 5000));
        assertNull(room("西楼", "201"));
        assertNotNull(room("西楼", "203"));

        // editing keeps the room in its own building (names not in R.array.housetype)
        pickPopup(item(grid, 0), "修改房间资料");
        // With 201 gone, position 0 is now 202; the wait lets the edit screen load that room
        // before its fields are read.
        idle(300);
        assertEquals("西楼", ((Spinner) main.findViewById(R.id.spinnerHouseType)).getSelectedItem());
        // The floor picker must show 2, taken from the room being edited.
        assertEquals(2, ((NumberPicker) main.findViewById(R.id.numberPickerFloor)).getValue());
        ((EditText) main.findViewById(R.id.editHomeInfo)).setText("朝南");
        main.findViewById(R.id.btnHouseAddSave).performClick();
        assertEquals("房间修改成功", toast("房间修改", 5000));
        assertEquals("朝南", room("西楼", "202").get("HouseInfo").getAsString());
        // The remark set at seeding must survive the edit, which writes only the new info.
        assertEquals("临街", room("西楼", "202").get("HouseRemark").getAsString());
        backOnRooms();

        // the first Back returns to the menu
        main.onBackPressed();
        idle(300);
        // An empty back stack with the menu grid visible means one Back left 房间管理, even though an
        // edit screen was pushed and popped before it.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridmainmenu).getVisibility());
    }

    @Test
    public void searchBeforeAnyRoomListHasCome() throws Exception {
        main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        CloudServer.stop();   // no network: the room list does not come
        AppDriver.tapMenu(main, "房间管理");
        ((EditText) main.findViewById(R.id.beditsearchhouse)).setText("101");
        // The server is restarted for the tests that follow. The grid must stay empty, and typing
        // a search on a list that never arrived must not throw.
        CloudServer.start();
        assertEquals(0, ((AdapterView<?>) main.findViewById(R.id.myGrid)).getCount());
    }

    @Test
    public void engineerAddsOneRoomAndABatch() throws Exception {
        startWithRooms();
        GlobalData.engineerMode = true;
        openRooms(1, 3);

        // the add screen: Back leaves it at the first press
        main.findViewById(R.id.btnAddHouse).performClick();
        idle(300);
        main.onBackPressed();
        idle(300);
        assertNotNull(main.findViewById(R.id.myGrid));
        // A second's idle lets the rooms screen settle before the add screen is opened again.
        idle(1000);
        main.findViewById(R.id.btnAddHouse).performClick();
        idle(300);
        ((Spinner) main.findViewById(R.id.spinnerHouseType)).setSelection(1);
        ((EditText) main.findViewById(R.id.editHouseNo)).setText("301");
        ((NumberPicker) main.findViewById(R.id.numberPickerFloor)).setValue(3);
        main.findViewById(R.id.btnHouseAddSave).performClick();
        assertEquals("房间添加成功", toast("房间添加", 5000));
        JsonObject added = room("西楼", "301");
        // A room added singly starts as 新增, on the floor set on the picker, here 3.
        assertEquals(3, added.get("FloorKey").getAsInt());
        assertEquals("新增", added.get("Rent").getAsString());
        backOnRooms();

        // the batch screen: Back leaves it at the first press
        main.findViewById(R.id.btnAddMoreHouse).performClick();
        idle(300);
        main.onBackPressed();
        idle(300);
        assertNotNull(main.findViewById(R.id.myGrid));
        // One entry stays on the back stack, the rooms screen itself over the menu, so only the
        // batch screen was popped.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        idle(1000);
        main.findViewById(R.id.btnAddMoreHouse).performClick();
        idle(300);
        ((Spinner) main.findViewById(R.id.spinnerMoreHouseType)).setSelection(0);
        ((EditText) main.findViewById(R.id.editHometitle)).setText("A");
        ((NumberPicker) main.findViewById(R.id.numberPickerFloor2)).setValue(2);
        ((NumberPicker) main.findViewById(R.id.numberPickerHouse2)).setValue(3);
        main.findViewById(R.id.btnHouseAddMoreSave).performClick();
        assertEquals("房部添加成功", toast("房部", 5000));
        // The batch has prefix A, 2 floors and 3 rooms per floor, so 2 × 3 = 6 rooms reach the
        // empty 东楼 (spinner position 0); the last of them is A203 (floor 2, room 3).
        assertEquals(6, JsonParser.parseString(cloud("GetHouseListForApart", "housetype", "东楼").data)
                .getAsJsonArray().size());
        assertNotNull(room("东楼", "A203"));
        backOnRooms();

        // back on the rooms screen after the saves, Back returns to the menu
        main.onBackPressed();
        idle(300);
        // Zero entries show that the add and batch screens, saved and popped, left nothing extra
        // behind the rooms screen.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
