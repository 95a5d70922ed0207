/*
 * Runs the gateway Wi-Fi setup screen against a WifiBoxStandIn on a StandInRadio. setUp puts the
 * box on the radio before the app starts, opens the screen from the settings menu, fills the
 * primary and backup SSID fields, and waits until the box's name appears in the list. The first
 * test taps the box and checks every value written to it, one restart and the closed link
 * afterwards. The second silences the box and expects the timeout error broadcast with no restart.
 */
package com.lannomex.bluetooth.anlockblueRent.wifibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.GlobalData;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 系统设置 -> 网关WiFi设置: the Wi-Fi box setup written to a stand-in box over BLE. */
@RunWith(RobolectricTestRunner.class)
public class WifiboxSetupTest {

    /**
     * The name passed here is the text that setUp waits for and tapBox searches for, so they must
     * stay in step.
     */
    private final WifiBoxStandIn box = new WifiBoxStandIn("C4:00:00:00:00:04", "WIFIBOX-01", "89860000000000000001");
    private StandInRadio radio;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The radio is created and the box added before startLoggedIn, so the scan the screen
        // starts can already see the box.
        radio = new StandInRadio();
        radio.add(box);
        main = AppDriver.startLoggedIn(AppDriver.ADMIN, AppDriver.ADMIN_PASS);
        AppDriver.tapMenu(main, "系统设置");
        main.findViewById(R.id.rowsetrootnetlock).performClick();
        AppDriver.idle(300);
        // The fields are filled before any tap because the setup sent on a tap reads them at that
        // moment.
        text(R.id.editwifissiduser, "home-ap");
        text(R.id.editwifissidpass, "pass1234");
        text(R.id.editwifissiduserbak, "backup-ap");
        text(R.id.editwifissidpassbak, "pass5678");
        // The list fills from a scan, so this waits up to 5000 ms; tapping before the row exists
        // would make tapBox fail on a null view.
        assertTrue("box listed", AppDriver.idleUntil(
                () -> AppDriver.findText(main.getWindow().getDecorView(), "WIFIBOX-01") != null, 5000));
    }

    @Test
    public void tappedBoxGetsTheSetup() {
        tapBox();
        // The whole setup is a chain of BLE writes, so up to 10000 ms are allowed for the success
        // toast.
        assertTrue(AppDriver.idleUntil(() -> "盒子设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Exactly one restart after all the writes; a repeated setup would show as 2.
        assertEquals(1, box.getRestarts());
        assertEquals("5A3C", box.getApart());
        // The IP and port come from GlobalData, so these asserts follow whatever the app is
        // configured with.
        assertEquals(GlobalData.wifiboxip, box.getIp());
        assertEquals(GlobalData.wifiboxport, box.getPort());
        // Only the length of the written name is fixed here, not its content.
        assertEquals(16, box.getName().length());
        assertEquals("home-ap", box.getSsid());
        assertEquals("pass1234", box.getPassword());
        // Both SSID types are written as the character '0', not the number 0.
        assertEquals('0', box.getSsidType());
        assertEquals("backup-ap", box.getBackupSsid());
        assertEquals("pass5678", box.getBackupPassword());
        assertEquals('0', box.getBackupSsidType());
        // The app closes the link after a successful setup.
        assertFalse(radio.isConnected(box));
    }

    @Test
    public void boxThatStopsAnsweringEndsInTheTimeoutError() throws Exception {
        // Collects every error broadcast; the BleError travels in an extra whose key is the action
        // name itself.
        final List<BleError> errors = new ArrayList<BleError>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add((BleError) intent.getSerializableExtra("com.lannomex.ACTION_DEVICE_ERROR"));
            }
        }, new IntentFilter("com.lannomex.ACTION_DEVICE_ERROR"));
        // The box still accepts the connection but stops replying, so the app connects (checked
        // next) and then runs into its timeout.
        box.setAnswering(false);
        tapBox();
        assertTrue(AppDriver.idleUntil(() -> radio.isConnected(box), 5000));

        assertTrue(AppDriver.idleUntil(() -> !errors.isEmpty(), 10000));
        // The first error carries code 1011; the link is then dropped and the restart step is
        // never reached.
        assertEquals(1011, code(errors.get(0)));
        assertFalse(radio.isConnected(box));
        assertEquals(0, box.getRestarts());
    }

    private void text(int id, String value) {
        ((TextView) main.findViewById(id)).setText(value);
    }

    private void tapBox() {
        View row = AppDriver.findText(main.getWindow().getDecorView(), "WIFIBOX-01");
        ListView list = (ListView) main.findViewById(R.id.listwifibox);
        // Climbs from the matched text view to the ancestor that is a direct child of the
        // ListView, because getPositionForView and performItemClick need that row view. If the
        // text is not inside the list, the climb hits a null parent and throws.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // Clicking through the ListView runs the item click listener with the row's real position
        // and id, as a user's tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
