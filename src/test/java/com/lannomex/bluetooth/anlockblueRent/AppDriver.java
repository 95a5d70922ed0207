/*
 * Drives the app under Robolectric the way a user does, and also talks to the cloud service
 * directly. start() sets up the cloud, permissions, Bluetooth and the splash screen, then builds
 * MainActivity from the intent the splash started. The login helpers tap the menu and fill in the
 * login dialog. The other helpers find views by text, work card popups and dialogs, read toasts
 * and copy started intents. Every wait advances the main looper through idle or idleUntil, so
 * posted callbacks run. cloud() and verify() use a login of their own, separate from the app's
 * session.
 */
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.hotel.CallWebService;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataResult;

import com.lannomex.bluetooth.stubs.AppStart;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Test helper: runs the app as a user does, from the splash, with the stub cloud service up. */
public final class AppDriver {
    /**
     * The account cloud() logs in with; tests also pass it to startLoggedIn.
     */
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASS = "123456";
    /**
     * The endpoint and namespace that cloud() and verify() pass to CallWebService on every direct
     * call.
     */
    private static final String CLOUD_URL = "http://service.example:9999/ServiceRentToken.asmx";
    private static final String CLOUD_NS = "http://service.example/";

    /**
     * Only static helpers; no instances.
     */
    private AppDriver() {
    }

    /** Starts the cloud (fresh state), grants the permissions, turns Bluetooth on and runs the splash. */
    public static MainActivity start() throws Exception {
        CloudServer.start();
        CloudServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the shadow application, so permission checks in the app pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marks the shadow adapter enabled before any activity reads its state.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Three seconds of looper time let the splash's posted work run. If nothing has started by
        // then, getNextStartedActivity returns null.
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // MainActivity is built from the splash's own intent, so it gets whatever extras the
        // splash put into it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** CloudService as the phone creates it for MainActivity's bind (call before start()); stopQueue ends it. */
    public static CloudService startQueue() {
        return AppStart.bindCloudService(RuntimeEnvironment.getApplication());
    }

    /** Stops the service's timer, which CloudService never stops itself, so that it does not outlive the test. */
    public static void stopQueue(CloudService service) throws Exception {
        // The field is found by its name, so renaming timer in CloudService makes this throw
        // NoSuchFieldException. cancel stops future runs, but a run already under way is not
        // interrupted.
        java.lang.reflect.Field timer = CloudService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(service)).cancel();
    }

    /** start(), then a menu tap that asks for the login, answered with the given account. */
    public static MainActivity startLoggedIn(String user, String pass) throws Exception {
        MainActivity main = start();
        loginFromMenu(main, user, pass);
        return main;
    }

    /** Logs in from the menu (a tap on 帮助, the login, back to the menu), e.g. after setting up the cloud. */
    public static void loginFromMenu(MainActivity main, String user, String pass) {
        tapMenu(main, "帮助");
        login(main, user, pass);
        // Checks the application state rather than the screen, so the test fails here if the login
        // dialog closed without a successful login.
        assertTrue("login", main.mainApp.loginState);
        // Pops synchronously, so the menu grid is back before the caller's next tapMenu.
        main.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Taps the menu grid's item with this title. */
    public static void tapMenu(MainActivity main, String title) {
        GridView grid = (GridView) main.findViewById(R.id.gridmainmenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView builds a new item view instead of returning the one on screen. A click on it
            // reaches only listeners the adapter set on that view; the grid's OnItemClickListener
            // is not called.
            View item = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) item.findViewById(R.id.label)).getText().toString())) {
                item.performClick();
                // 300 ms of looper time let the click's posted work run, such as showing the login
                // dialog.
                idle(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Fills the login dialog that a tap opened and presses 登录; waits for the dialog to close. */
    public static void login(MainActivity main, String user, String pass) {
        // The tag must match the one the app shows the dialog under; otherwise dialog is null and
        // the cast below throws.
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        View root = ((android.support.v4.app.DialogFragment) dialog).getDialog()
                .findViewById(R.id.editLoginName).getRootView();
        ((TextView) root.findViewById(R.id.editLoginName)).setText(user);
        ((TextView) root.findViewById(R.id.editLoginPass)).setText(pass);
        root.findViewById(R.id.btnlogin).performClick();
        // the dialog closes once the building list (GetHouseTypeList) has come too
        idleUntil(() -> !dialog.isAdded(), 10000);
        idle(500);
    }

    /** Idles the main looper, looper time following real time, until done or maxMillis. */
    public static boolean idleUntil(BooleanSupplier done, long maxMillis) {
        return StandInRadio.idleUntil(done, maxMillis);
    }

    public static void idle(long millis) {
        // Advances the looper clock by millis and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first shown view under root whose text is this, or null. */
    public static View findText(View root, String text) {
        // Searches depth-first in child order. isShown also requires every ancestor to be visible,
        // so text in a hidden branch is skipped.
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

    /** Calls the cloud service as the seeded admin (a login of its own; apartid "1" unless given): sets up or reads its state. */
    public static DataResult cloud(String method, String... keyValues) throws Exception {
        DataResult login = verify(ADMIN, ADMIN_PASS);
        // Stops with the cloud's own message if the admin login fails.
        assertTrue(login.message, login.resultCode == 1);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Put before the caller's pairs, so an "apartid" pair overrides it. verifydata is put
        // last, so no pair can replace the token. A trailing key with no value is ignored by the
        // loop condition.
        params.put("apartid", "1");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The token comes from the "token" field of the JSON in the login's data.
        params.put("verifydata", JsonParser.parseString(login.data).getAsJsonObject().get("token").getAsString());
        return new DataResult(CallWebService.CallWebService(CLOUD_URL, CLOUD_NS, method, params));
    }

    /** The cloud's answer to a login (VerifyApart) with this name and password. */
    public static DataResult verify(String user, String pass) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginstr", user);
        params.put("pass", pass);
        // Returns the cloud's answer without checking it, so tests can examine failed logins too.
        return new DataResult(CallWebService.CallWebService(CLOUD_URL, CLOUD_NS, "VerifyApart", params));
    }

    /**
     * Waits until the list shows count items, then lets its pull-to-refresh header close (it stays 0.5 s at
     * least): a refresh asked for while it closes is ignored.
     */
    public static boolean listed(final AdapterView<?> list, final int count) {
        // Waits up to 5 s for the count, then always idles 1 s more, so the return value reports
        // whether the count was reached.
        boolean shown = idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 5000);
        idle(1000);
        return shown;
    }

    /** The view a list or grid shows for its item at position (a card with its header and popup button). */
    public static View item(AdapterView<?> list, int position) {
        // The view is not attached to a window, so isShown is false for it; search it with
        // findItemText, not findText.
        return list.getAdapter().getView(position, null, list);
    }

    /** Like findText, for a view not on screen (an item view made by item()): every view on the way visible. */
    public static View findItemText(View root, String text) {
        // Only each view's own visibility flag is checked, so a view that is INVISIBLE or GONE
        // hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findItemText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the popup menu of a card view (its "⋮" button) and picks the shown item with this title. */
    public static void pickPopup(View card, String title) {
        // The button is found by its text, the vertical ellipsis character, so changing that label
        // breaks this lookup.
        View button = findItemText(card, "\u22EE");
        if (button == null) {
            throw new AssertionError("no popup button");
        }
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                // Hidden items are still in the menu, so the assertion makes sure the item the
                // user would pick is actually visible.
                assertTrue("shown: " + title, popup.getMenu().getItem(i).isVisible());
                // Calls the popup's listener directly with the item, which is what a tap on that
                // entry would trigger.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest alert dialog. */
    public static void pressDialog(int which) {
        // getButton returns null when the dialog has no button of that kind, and this line then
        // throws a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /** Waits until the latest toast contains text; returns the latest toast's text. */
    public static String toast(final String text, long maxMillis) {
        // String.valueOf turns a missing toast into "null" instead of throwing. The latest text is
        // returned even on timeout, so the caller's assertion shows what was actually displayed.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text), maxMillis);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one started, its intent as Android delivers it: through a Parcel (extras copied). */
    public static Intent nextStarted(android.app.Activity from) {
        Intent sent = shadowOf(from).getNextStartedActivity();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            // Writing and reading back through a Parcel catches extras that cannot be parcelled,
            // as a real delivery would. setDataPosition(0) rewinds the parcel so reading starts at
            // the beginning.
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the parcel is returned even when reading fails.
            parcel.recycle();
        }
    }
}
