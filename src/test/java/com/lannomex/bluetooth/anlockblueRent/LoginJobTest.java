/*
 * Robolectric tests that drive MainActivity through AppDriver against the CloudServer test
 * service. A menu tap while logged out opens the LoginFragment dialog, and submit fills it in and
 * sends it. The outcome is read from the toast, from mainApp.loginState and from the ANLOCKSHARE
 * preferences. The second test expires the session token on the server, so the next cloud call
 * clears the login and the following menu tap asks for a login again.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.tapMenu;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Logging in (VerifyApart, then GetHouseTypeList) from a menu tap, and what ends a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class LoginJobTest {

    /**
     * The login fields live in the dialog's own window, so the root of that window is returned for
     * submit to search.
     */
    private static View loginDialog(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        assertNotNull("login dialog", dialog);
        return dialog.getDialog().findViewById(R.id.editLoginName).getRootView();
    }

    private static void submit(View root, String user, String pass, boolean save) {
        ((TextView) root.findViewById(R.id.editLoginName)).setText(user);
        ((TextView) root.findViewById(R.id.editLoginPass)).setText(pass);
        ((CheckBox) root.findViewById(R.id.checkSavePass)).setChecked(save);
        // Login runs asynchronously, so callers wait for its toast rather than checking state
        // right after the click.
        root.findViewById(R.id.btnlogin).performClick();
    }

    @Test
    public void wrongPasswordRefusedThenLoginRemembered() throws Exception {
        MainActivity main = AppDriver.start();
        // The building exists before login, so the GetHouseTypeList call that follows the login
        // returns A栋, as checked below.
        AppDriver.cloud("AddHouseType", "typename", "A栋");
        tapMenu(main, "帮助");

        // Wrong password with save checked; the refusal must leave loginState false.
        submit(loginDialog(main), AppDriver.ADMIN, "654321", true);
        assertEquals("登录失败:用户名或密码错误", toast("登录失败", 5000));
        assertFalse(main.mainApp.loginState);

        submit(loginDialog(main), AppDriver.ADMIN, AppDriver.ADMIN_PASS, true);
        assertEquals("登录成功", toast("登录成功", 5000));
        assertTrue(main.mainApp.loginState);
        assertEquals("演示公寓", main.getTitle().toString());
        assertEquals("A栋", main.mainApp.housttypelist.get(0).getTypename());
        // With save checked, the user name is kept in the ANLOCKSHARE preferences under LOGINUSER.
        SharedPreferences sp = main.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
        assertEquals(AppDriver.ADMIN, sp.getString("LOGINUSER", ""));

        // the next login dialog comes filled in
        main.getSupportFragmentManager().popBackStackImmediate();
        // loginState is cleared by hand, so the next 帮助 tap opens the dialog again, filled in from
        // what was saved.
        main.mainApp.loginState = false;
        tapMenu(main, "帮助");
        View root = loginDialog(main);
        assertEquals(AppDriver.ADMIN, ((TextView) root.findViewById(R.id.editLoginName)).getText().toString());
        assertEquals(AppDriver.ADMIN_PASS, ((TextView) root.findViewById(R.id.editLoginPass)).getText().toString());
        assertTrue(((CheckBox) root.findViewById(R.id.checkSavePass)).isChecked());
    }

    @Test
    public void expiredTokenEndsTheLogin() throws Exception {
        MainActivity main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        CloudServer.expireToken(main.mainApp.dataLogin.token);

        // The page's first cloud call carries the expired token; its auth failure clears
        // loginState and shows the toast.
        tapMenu(main, "楼栋管理");
        assertTrue(idleUntil(() -> !main.mainApp.loginState, 5000));
        assertEquals("登录授权过期,请重新登录", toast("登录授权过期", 3000));

        // Back closes the page; after a short idle the same menu tap now brings up LoginFragment.
        main.onBackPressed();
        AppDriver.idle(300);
        tapMenu(main, "楼栋管理");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
    }
}
