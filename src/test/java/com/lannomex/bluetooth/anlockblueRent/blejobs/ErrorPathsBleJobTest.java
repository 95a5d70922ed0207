/*
 * Robolectric tests of the lock-protocol failures the app reports, each run against a
 * RentLockStandIn on a fresh StandInRadio. openDoor drives 选房开门 to a lock when no rooms exist in
 * the cloud, and returns the failure toast. Before returning, it checks that the progress dialog
 * closed and that the lock logged no opening. The last two tests use a checked-in guest's room
 * page. A second operation while one awaits its reply is refused, and a lock gone from the radio
 * makes the renew report no connection.
 */
package com.lannomex.bluetooth.anlockblueRent.blejobs;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowRoomActivity;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInDevice;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lock protocol's failures the BLE jobs rest on, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class ErrorPathsBleJobTest {
    private static final String MAC = "C4:00:00:00:01:01";
    private final StandInRadio radio = new StandInRadio();

    /** 选房开门 on this lock (named 101): the message the app ends with; the progress dialog is gone by then. */
    private String openDoor(RentLockStandIn lock, long maxMillis) throws Exception {
        // The lock is on air before the app starts, so the scan picker can list it.
        radio.add(lock);
        MainActivity main = BleJobSteps.start("空闲");
        AppDriver.tapMenu(main, "选房开门");
        BleJobSteps.pick(main, "ShowLogdataFragment", MAC);
        String shown = toast("失败", maxMillis);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BleProgressDialog"));
        // A failed opening must leave the lock's own log empty.
        assertTrue(lock.getLog().isEmpty());
        return shown;
    }

    @Test
    public void lockOfAnotherApartmentRefusesTheLogin() throws Exception {
        // Same MAC and room, but keyed with another apartment's key, so the lock refuses the
        // login.
        assertEquals("设备登录失败:公寓号校验失败", openDoor(new RentLockStandIn(MAC, "101", "7B11", BleJobSteps.LOCK_PASS), 5000));
    }

    @Test
    public void lockErrorFrameFailsTheOpening() throws Exception {
        RentLockStandIn refusing = new RentLockStandIn(MAC, "101", BleJobSteps.APART_KEY, BleJobSteps.LOCK_PASS) {
            @Override
            protected byte[] answer(int cmd, int mark, byte[] p, StandInDevice.Replier replier) {
                // the lock's error frame (mark FF, code 4) in place of the opening's reply
                return cmd == 0x06 ? frame(cmd + 0x10, 0xFF, 4) : super.answer(cmd, mark, p, replier);
            }
        };
        // The login succeeds here; only the opening command gets the error frame.
        assertEquals("开门失败:用户的操作被拒绝,锁可能被锁定", openDoor(refusing, 5000));
    }

    @Test
    public void silentLockEndsInTheReplyTimeout() throws Exception {
        RentLockStandIn silent = new RentLockStandIn(MAC, "101", BleJobSteps.APART_KEY, BleJobSteps.LOCK_PASS);
        // The lock connects but never replies.
        silent.setAnswering(false);
        long start = System.currentTimeMillis();
        assertTrue(openDoor(silent, 10000).contains("设备回应数据超时"));
        // At least five seconds of clock time passed before the failure, and afterwards the radio
        // holds no connection to the lock.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(radio.isConnected(silent));
    }

    @Test
    public void busyLockRefusesASecondOperation() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        DataHouse house = BleJobSteps.room("101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, house);
        ShowRoomActivity room = BleJobSteps.guestPage(main, house, lock);
        // a card add waits for no reply, a card clear does: a tap while it runs is refused
        room.findViewById(R.id.btnroomrentclearcard).performClick();
        // Order matters: the add is tapped while the clear tapped just before is still running.
        room.findViewById(R.id.btnroomrentaddcard).performClick();
        assertEquals("设备正忙,请稍后再试", toast("设备正忙", 2000));
        // The refused add leaves the clear to finish, and the guest ends with no cards on the
        // lock.
        assertEquals("卡片已清除", toast("卡片已清除", 5000));
        assertTrue(lock.getUsers().get(0).cards.isEmpty());
    }

    @Test
    public void lockGoneBeforeTheRenewIsNotConnected() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        DataHouse house = BleJobSteps.room("101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, house);
        ShowRoomActivity room = BleJobSteps.guestPage(main, house, lock);
        room.findViewById(R.id.btnroomrentrenew).performClick();
        // The latest AlertDialog is the renew confirmation, identified by its positive button's
        // text.
        AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("续租(写入锁)", renew.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Removed while the dialog is open; waiting for isReady to drop makes sure the room screen
        // saw the disconnect before the confirm.
        radio.remove(lock);
        assertTrue(idleUntil(() -> !room.isReady, 3000));
        renew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("设备未连接", toast("设备未连接", 2000));
    }
}
