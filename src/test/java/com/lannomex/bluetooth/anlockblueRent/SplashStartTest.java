/*
 * Robolectric tests of SplashscreenActivity's start checks. With permissions granted and Bluetooth
 * LE present, it starts MainActivity once and finishes, and the menu grid then holds the ten
 * titles in order. If Bluetooth is off, it asks for it to be enabled and goes on once the result
 * comes back. With neither Wi-Fi nor mobile connected, it shows a message that stays until its
 * close button is tapped.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The start: the splash screen, with permissions granted, leads to MainActivity's menu grid. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the splash screen has no permission request to wait on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Declares Bluetooth LE support on the test package manager; each test then sets the
        // adapter's enabled state through its shadow.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void splashStartsMenuGridOnce() {
        shadowOf(adapter).setEnabled(true);
        // a Wi-Fi-only device: no NetworkInfo for the mobile network
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        // Runs everything the splash screen posted within three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowActivity shadowSplash = shadowOf(splash.get());
        Intent next = shadowSplash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // one start for all the permissions granted, not one for each
        assertNull(shadowSplash.getNextStartedActivity());
        assertTrue(splash.get().isFinishing());

        // Robolectric records the started intent without starting the activity, so MainActivity is
        // built here from the intent the splash screen sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridmainmenu);
        String[] titles = {"房间管理", "楼栋管理", "门禁管理", "锁状态查看", "选房开门", "开锁日志",
                "管家帐号", "门锁巡查", "系统设置", "帮助"};
        // The grid's count and each item's label must match the list, in order.
        assertEquals(titles.length, grid.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView label = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.label);
            assertEquals(titles[i], label.getText().toString());
        }
    }

    @Test
    public void bluetoothTurnedOnAtRequestGoesOnToMenu() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        ShadowActivity shadowSplash = shadowOf(splash.get());
        // With the adapter off, the splash screen asks for ACTION_REQUEST_ENABLE through
        // startActivityForResult instead of going on.
        ShadowActivity.IntentForResult request = shadowSplash.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The adapter is on before the result arrives, as it would be after the user agreed.
        shadowOf(adapter).setEnabled(true);
        shadowSplash.receiveResult(request.intent, Activity.RESULT_OK, null);
        // Five seconds of looper time cover what the splash screen runs after the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(MainActivity.class.getName(), shadowSplash.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void noNetworkShowsStickyMessageUntilClosed() {
        shadowOf(adapter).setEnabled(true);
        ConnectivityManager con = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types report DISCONNECTED, so neither counts as a connection.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(con).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // Only onCreate runs here; the message must appear from it and from the work it posts.
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        View close = splash.findViewById(R.id.remove_btn);
        assertNotNull(close);
        close.performClick();
        // After the close tap the message view is gone from the layout, so the lookup returns
        // null.
        assertNull(splash.findViewById(R.id.remove_btn));
    }
}
