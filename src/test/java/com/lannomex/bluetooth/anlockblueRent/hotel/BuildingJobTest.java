/*
 * Tests the building-management screen of MainActivity as an admin against the stub cloud. It
 * seeds one building with one room, checks that building's card counts, adds a second building
 * through the input dialog, and tries to delete both. Deletion is refused while a building has
 * rooms and allowed when it is empty. Finally one Back press returns to the main menu.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.findItemText;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.item;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pickPopup;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 楼栋管理 (RentHouseTypeList): the list with its counts, add, delete (refused while the building has rooms). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class BuildingJobTest {

    @Test
    public void listAddDeleteThenBackToMenu() throws Exception {
        MainActivity main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        // The seeding runs before the screen opens, so the first list load already sees building A
        // with one room.
        cloud("AddHouseType", "typename", "A栋");
        cloud("AddHouseNew", "type", "A栋", "houseno", "101", "floor", "1", "rent", "新增");

        AppDriver.tapMenu(main, "楼栋管理");
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.houseTypeGrid);
        assertTrue(AppDriver.listed(list, 1));
        // The single card must show the building name, a room count of 1, and 1 for the second
        // count.
        View card = item(list, 0);
        assertNotNull(findItemText(card, "A栋"));
        assertNotNull(findItemText(card, "房间数:1"));
        assertNotNull(findItemText(card, "未初使化:1"));

        // add B栋 through the dialog
        main.findViewById(R.id.btnHouseTypeAdd).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("B栋");
        // Confirming the dialog must update three places: the on-screen grid, the cloud list and
        // the app-wide housttypelist shared through mainApp.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.listed(list, 2));
        assertTrue(cloud("GetHouseTypeList").data.contains("B栋"));
        assertEquals(2, main.mainApp.housttypelist.size());

        // A栋 has a room: refused on the phone, the server keeps it
        pickPopup(item(list, 0), "删除楼栋");
        // The phone refuses to delete a building that has rooms and shows this toast; the cloud
        // still lists A afterwards.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("有房间存在,不允许删除!", toast("不允许删除", 3000));
        // B栋 is empty: deleted
        pickPopup(item(list, 1), "删除楼栋");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除楼栋成功", toast("删除楼栋成功", 5000));
        // Deleting the empty building B drops the grid to one card and removes B from the cloud,
        // leaving A.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 3000));
        String left = cloud("GetHouseTypeList").data;
        assertTrue(left.contains("A栋"));
        assertFalse(left.contains("B栋"));

        // the first Back returns to the menu
        main.onBackPressed();
        AppDriver.idle(300);
        // Back pops the screen's fragment: the back stack is empty and the main menu grid is
        // visible again.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridmainmenu).getVisibility());
    }
}
