package com.lannomex.bluetooth.anlockblueRent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: runs the app as a user does, from the splash, with the stub cloud service up. */
public final class AppDriver {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASS = "123456";

    private AppDriver() {
    }

    /** Starts the cloud (fresh state), grants the permissions, turns Bluetooth on and runs the splash. */
    public static MainActivity start() throws Exception {
        CloudServer.start();
        CloudServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** start(), then a menu tap that asks for the login, answered with the given account. */
    public static MainActivity startLoggedIn(String user, String pass) throws Exception {
        MainActivity main = start();
        tapMenu(main, "帮助");
        login(main, user, pass);
        assertTrue("login", main.mainApp.loginState);
        main.getSupportFragmentManager().popBackStackImmediate();
        return main;
    }

    /** Taps the menu grid's item with this title. */
    public static void tapMenu(MainActivity main, String title) {
        GridView grid = (GridView) main.findViewById(R.id.gridmainmenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) item.findViewById(R.id.label)).getText().toString())) {
                item.performClick();
                idle(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Fills the login dialog that a tap opened and presses 登录; waits for the answer. */
    public static void login(MainActivity main, String user, String pass) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        View root = ((android.support.v4.app.DialogFragment) dialog).getDialog()
                .findViewById(R.id.editLoginName).getRootView();
        ((TextView) root.findViewById(R.id.editLoginName)).setText(user);
        ((TextView) root.findViewById(R.id.editLoginPass)).setText(pass);
        root.findViewById(R.id.btnlogin).performClick();
        idleUntil(() -> main.mainApp.loginState || !dialog.isAdded(), 10000);
        idle(500);
    }

    /** Idles the main looper, looper time following real time, until done or maxMillis. */
    public static boolean idleUntil(BooleanSupplier done, long maxMillis) {
        return StandInRadio.idleUntil(done, maxMillis);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first shown view under root whose text is this, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
