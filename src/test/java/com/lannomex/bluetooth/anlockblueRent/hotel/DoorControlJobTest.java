/*
 * Tests the door-control screen of MainActivity against the stub cloud. The first test covers the
 * normal path: a seeded door is listed, one is added and one deleted, the QR code dialog is shown,
 * and Back returns to the menu. The second test covers failures. It stops the cloud so the first
 * list load fails, then checks that a later add still fills the list. It then holds the stub
 * cloud's lock while a delete is pending and the user leaves the screen.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 门禁管理 (RentDoorControlFragment): list, add, delete and the QR code (the BLE init is blejobs'). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class DoorControlJobTest {

    @Test
    public void listAddDeleteQrCodeThenBack() throws Exception {
        // The building and door are seeded before logging in from the menu, so the first list load
        // already includes that door.
        MainActivity main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        cloud("DoorControlAddNew", "name", "北门", "content", "北侧", "roombuild", "1", "roomfloor", "1");
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);

        AppDriver.tapMenu(main, "门禁管理");
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.doorControlGrid);
        // The test checks for a null adapter before counting, because the adapter is read before
        // the first load has finished.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
        assertNotNull(findItemText(item(list, 0), "锁 描 述:  北侧"));

        // The 300 ms idle lets the add dialog be shown, so getLatestAlertDialog returns that
        // dialog and not an earlier one.
        main.findViewById(R.id.btnDoorControlAdd).performClick();
        idle(300);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.editdoorcontrolname)).setText("南门");
        ((EditText) add.findViewById(R.id.editdoorcontrolcontent)).setText("南侧");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("添加门锁成功", toast("添加门锁", 5000));
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 3000));
        // The cloud lists the new door second; its name must match, and its roombuild must be 1.
        JsonObject south = JsonParser.parseString(cloud("DoorControlGetListForApart").data).getAsJsonArray()
                .get(1).getAsJsonObject();
        assertEquals("南门", south.get("name").getAsString());
        assertEquals(1, south.get("roombuild").getAsInt());

        // Deleting the first card removes the seeded door from both the grid and the cloud list.
        pickPopup(item(list, 0), "删除门禁");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除门锁成功", toast("删除门锁", 5000));
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 3000));
        assertFalse(cloud("DoorControlGetListForApart").data.contains("北门"));

        // The QR dialog must carry the 24-hour pass title and an image with a generated bitmap;
        // the positive button closes it.
        main.findViewById(R.id.btnDoorControlQrcode).performClick();
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通开二维码(24小时内有效):", shadowOf(qr).getTitle().toString());
        ImageView img = (ImageView) qr.findViewById(R.id.imgqr9);
        assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
        pressDialog(DialogInterface.BUTTON_POSITIVE);

        // Back pops the screen's fragment: the back stack is empty and the main menu grid is
        // visible again.
        main.onBackPressed();
        idle(300);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridmainmenu).getVisibility());
    }

    @Test
    public void addAfterAFailedListAndDeleteLeftWhileRunning() throws Exception {
        MainActivity main = AppDriver.start();
        cloud("AddHouseType", "typename", "东楼");
        AppDriver.loginFromMenu(main, AppDriver.ADMIN, AppDriver.ADMIN_PASS);

        // the list request fails (no network); a door added afterwards is listed
        CloudServer.stop();
        AppDriver.tapMenu(main, "门禁管理");
        assertEquals("获取网络数据失败", toast("获取网络数据失败", 5000));
        CloudServer.start();
        main.findViewById(R.id.btnDoorControlAdd).performClick();
        idle(300);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editdoorcontrolname)).setText("南门");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("添加门锁成功", toast("添加门锁", 5000));
        // After the failed load, the grid must still pick up the added door, so that one door is
        // its only entry.
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.doorControlGrid);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 3000));

        // the user leaves while the delete is running (the stub cloud answers no call while CloudServer.class is locked)
        pickPopup(item(list, 0), "删除门禁");
        // The click and the Back press both happen while the stub cloud cannot answer, so the
        // screen is left before the delete returns. Once the block ends, the reply still arrives
        // and its success toast is shown.
        synchronized (CloudServer.class) {
            pressDialog(DialogInterface.BUTTON_POSITIVE);
            main.onBackPressed();
            idle(300);
        }
        assertEquals("删除门锁成功", toast("删除门锁", 5000));
    }
}
