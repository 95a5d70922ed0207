/*
 * Exercises the manager-account screens against the cloud server from the stubs package. As admin,
 * a test lists managers, then adds, edits, re-passwords and deletes one, checking each toast and
 * then the cloud's own list. A manager who logs in himself is refused the list but can still
 * change his own password from settings. Data is seeded through cloud calls, and AppDriver.verify
 * checks a password on the server, so both the UI result and the stored result are asserted. Each
 * test sets main first, and type reads fields through it.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.cloud;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.findItemText;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idle;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.item;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.tapMenu;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 管家帐号 (ApartuserFragment, ApartuserAddFragment, ApartuserContentFragment): the admin's managers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class ManagerJobTest {

    private MainActivity main;

    /**
     * Types into whatever TextView the id finds in the activity, so the form must be showing;
     * otherwise findViewById returns null and the cast call throws.
     */
    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    @Test
    public void listAddEditPasswordDelete() throws Exception {
        main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        tapMenu(main, "管家帐号");
        final ListView list = (ListView) main.findViewById(R.id.listviewapartuser);
        // The admin starts with no managers, so the list settles empty.
        assertTrue(AppDriver.listed(list, 0));
        final PtrFrameLayout refresh = (PtrFrameLayout) main.findViewById(R.id.apartuser_header_list_view_frame);
        refresh.autoRefresh();   // pulled again while there is none
        // The pull must end on an empty result rather than keep spinning; the extra idle lets the
        // list settle before the next pull.
        assertTrue(idleUntil(() -> !refresh.isRefreshing(), 5000));
        idle(1000);

        // Seeded through the cloud rather than the form, so only the next pull-to-refresh brings
        // this account into the list.
        cloud("AddApartuser", "username", "wang", "pwd", "111", "realname", "13800000001", "remark", "白班");
        refresh.autoRefresh();
        assertTrue(AppDriver.listed(list, 1));
        assertNotNull(findItemText(item(list, 0), "帐号:wang"));
        assertNull("no empty-list text over the list", AppDriver.findText(main.getWindow().getDecorView(), "暂无数据"));

        // add: a taken name is refused as an add, then a new one is added
        main.findViewById(R.id.fabadduser).performClick();
        idle(300);
        type(R.id.beditapartusername, "wang");
        type(R.id.beditapartuserpass1, "222");
        type(R.id.beditapartuserpass2, "222");
        type(R.id.beditapartusermobile, "13800000002");
        type(R.id.beditapartusercontent, "夜班");
        main.findViewById(R.id.btnapartusersave).performClick();
        // The form keeps its fields after the refusal, so only the name needs changing for the
        // second save.
        assertEquals("添加管家失败:用户名已存在:wang", toast("管家", 5000));
        type(R.id.beditapartusername, "zhao");
        main.findViewById(R.id.btnapartusersave).performClick();
        assertEquals("zhao管家添加成功", toast("zhao", 5000));
        idle(300);
        // The added account joins the list without a manual pull. Searching the cloud list for the
        // name in quotes matches the whole JSON string value, not a part of another name.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(cloud("GetApartuserlist").data.contains("\"zhao\""));

        // edit wang: his details, then his password
        list.performItemClick(item(list, 0), 0, 0);
        idle(300);
        type(R.id.beditapartusermobile, "13900000009");
        main.findViewById(R.id.btnapartusersave).performClick();
        assertEquals("wang管家资料更新成功", toast("资料更新", 5000));
        assertTrue(cloud("GetApartuserlist").data.contains("13900000009"));
        main.findViewById(R.id.btnapartuserpwdedit).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("999");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("管家wang密码修改成功", toast("密码修改", 5000));
        // The server must now accept the new password, which verify reports as resultCode 1.
        assertEquals(1, AppDriver.verify("wang", "999").resultCode);

        // delete wang
        main.findViewById(R.id.btnapartuserdelete).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("wang管家删除成功", toast("删除成功", 5000));
        // The list must shrink to the one remaining account without a manual pull.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 3000));
        assertFalse(cloud("GetApartuserlist").data.contains("\"wang\""));

        // Back from the list leaves an empty back stack with the menu grid showing.
        main.onBackPressed();
        idle(300);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridmainmenu).getVisibility());
    }

    @Test
    public void aManagerIsRefusedTheListAndChangesHisOwnPassword() throws Exception {
        main = AppDriver.start();
        // Empty real name and remark are enough for an account that can log in.
        cloud("AddApartuser", "username", "wang", "pwd", "111", "realname", "", "remark", "");
        AppDriver.loginFromMenu(main, "wang", "111");

        tapMenu(main, "管家帐号");
        assertEquals("没有权限使用该功能", toast("权限", 3000));
        // The refusal is only a toast: nothing is pushed on the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        tapMenu(main, "系统设置");
        main.findViewById(R.id.rowsetrooteditpwd).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("333");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("用户密码修改成功:密码已修改", toast("密码修改", 5000));
        assertEquals(1, AppDriver.verify("wang", "333").resultCode);
    }
}
