/*
 * Drives the settings screen of a logged-in admin session under Robolectric and checks that each
 * row leaves the expected views, preferences and cloud state. The first test opens an SMS account
 * and then reads its figures. The second clears the saved login, turns on engineer mode, saves and
 * reloads check-in defaults, and changes the password. Each test starts its own MainActivity
 * through AppDriver and moves between screens by menu text. The helpers read a TextView by id, or
 * type into the latest alert dialog and confirm it. GlobalData.engineerMode is static, so tearDown
 * resets it after every test to keep one test's engineer mode out of the next.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idle;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.pressDialog;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.tapMenu;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** 系统设置 (AppSetFragment, SettingSmsFragment, SetInitAddUserFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class SettingsJobTest {

    /**
     * Set at the start of each test from AppDriver.startLoggedIn; text and every view lookup read
     * through it, so they only work after that call.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        GlobalData.engineerMode = false;
    }

    private String text(int id) {
        // The cast covers EditText too, since it is a TextView subclass, which is how the check-in
        // fields are read back later; any other view type throws ClassCastException.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void enterInDialog(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void smsAccountOpenedThenItsFigures() throws Exception {
        main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        tapMenu(main, "系统设置");
        // Before any click the row offers to open an account; its label only changes once the app
        // has recorded the account.
        assertEquals("开通短信帐号", text(R.id.txtsetrootsmsaccount));

        main.findViewById(R.id.rowsetrootsmsaccount).performClick();
        assertEquals("开通短信帐号", toast("开通短信帐号", 5000));
        // The label changes asynchronously, so this polls for up to 3000 ms instead of asserting
        // at once.
        assertTrue(idleUntil(() -> text(R.id.txtsetrootsmsaccount).equals("查看短信帐号信息"), 3000));
        // Opening is checked on both sides: locally the apartment record holds the SMS value, and
        // on the cloud GetSmsUserInfo answers with result code 1.
        assertEquals("smsok", main.mainApp.apart.getApartsms());
        assertEquals(1, AppDriver.cloud("GetSmsUserInfo").resultCode);

        // The same row, now labelled for viewing, opens the figures screen; the 300 ms idle lets
        // that screen attach before its views are looked up.
        main.findViewById(R.id.rowsetrootsmsaccount).performClick();
        idle(300);
        // The remaining count arrives later than the screen, hence the 5000 ms poll; the sent
        // count and the apartment id are asserted only after it.
        assertTrue(idleUntil(() -> text(R.id.txtsetsmsfreecount).equals("剩余短信数量: 100条"), 5000));
        assertEquals("已发送短信: 0条", text(R.id.txtsetsmsusecount));
        assertEquals("门店标识: 1", text(R.id.txtsetsmsapartid));
    }

    @Test
    public void savedLoginEngineerModeCheckinDefaultsAndPassword() throws Exception {
        main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        SharedPreferences sp = main.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
        // Seeds a saved login so the clear row has something to wipe.
        sp.edit().putString("LOGINUSER", "admin").putString("LOGINPASS", "123456").commit();
        tapMenu(main, "系统设置");

        main.findViewById(R.id.rowsetrootclearuser).performClick();
        // The confirm dialog must be accepted before anything is cleared.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Clearing stores empty strings rather than removing the keys; a removed key would return
        // the null default and fail these asserts.
        assertEquals("", sp.getString("LOGINUSER", null));
        assertEquals("", sp.getString("LOGINPASS", null));

        // engineer mode: a wrong code is refused, the right one shows the check-in defaults row
        assertEquals(View.GONE, main.findViewById(R.id.rowsetrootinitoption).getVisibility());
        main.findViewById(R.id.rowsetrootengineer).performClick();
        enterInDialog("0000");
        // A wrong code only raises the refusal toast, so the row has to be tapped a second time
        // for the accepted code.
        assertEquals("工程码输入错误", toast("工程码", 3000));
        main.findViewById(R.id.rowsetrootengineer).performClick();
        enterInDialog("ENGINEER_CODE_PLACEHOLDER");
        // The static flag turns on and the row label switches only after the accepted code.
        assertTrue(GlobalData.engineerMode);
        assertEquals("退出工程模式", text(R.id.txtsetrootengineer));

        // check-in defaults: saved, shown again when the screen reopens
        main.findViewById(R.id.rowsetrootinitoption).performClick();
        // Lets the check-in defaults screen attach before its switch and fields are filled.
        idle(300);
        ((Switch) main.findViewById(R.id.setSwitch)).setChecked(true);
        ((EditText) main.findViewById(R.id.editSetInitName)).setText("前台");
        ((EditText) main.findViewById(R.id.editSetInitPass)).setText("8888");
        ((EditText) main.findViewById(R.id.editRentinStartTime)).setText("2030-01-01");
        ((EditText) main.findViewById(R.id.editRentinStartTime2)).setText("12:00");
        ((EditText) main.findViewById(R.id.editRentinEndTime)).setText("2030-02-01");
        ((EditText) main.findViewById(R.id.editRentinEndTime2)).setText("12:00");
        // Saving joins each date field and its time field with a space into one preference, as the
        // SETSTARTTIME assert shows, and stores the switch as SETISADD.
        main.findViewById(R.id.btnSetInitSave).performClick();
        assertEquals("保存设置成功", toast("保存设置", 3000));
        assertTrue(sp.getBoolean("SETISADD", false));
        assertEquals("2030-01-01 12:00", sp.getString("SETSTARTTIME", ""));
        // Back pops the defaults screen; the one entry left on the back stack is the settings
        // screen. The defaults row stays visible because engineer mode is still on.
        main.onBackPressed();
        idle(300);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rowsetrootinitoption).getVisibility());
        // Reopening the screen must fill the fields from the saved preferences, not from the views
        // left behind.
        main.findViewById(R.id.rowsetrootinitoption).performClick();
        idle(300);
        assertEquals("前台", text(R.id.editSetInitName));
        assertEquals("2030-02-01", text(R.id.editRentinEndTime));
        // Back again so the password row on the settings screen can be reached.
        main.onBackPressed();
        idle(300);

        // password: changed on the cloud, the login ends
        main.findViewById(R.id.rowsetrooteditpwd).performClick();
        // The dialog text is the new password sent to the cloud.
        enterInDialog("654321");
        assertEquals("用户密码修改成功:密码已修改", toast("密码修改", 5000));
        // The logout follows the change asynchronously, so this polls for the login state to drop.
        assertTrue(idleUntil(() -> !main.mainApp.loginState, 3000));
        // The new password verifies with result 1 and the old one with -1, which proves the change
        // reached the cloud and not only the local copy.
        assertEquals(1, AppDriver.verify(AppDriver.ADMIN, "654321").resultCode);
        assertEquals(-1, AppDriver.verify(AppDriver.ADMIN, AppDriver.ADMIN_PASS).resultCode);
    }
}
