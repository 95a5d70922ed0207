package com.lannomex.bluetooth.anlockblueRent.blejobs;

import static com.lannomex.bluetooth.anlockblueRent.AppDriver.idleUntil;
import static com.lannomex.bluetooth.anlockblueRent.AppDriver.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.bluetooth.anlockblueRent.AppDriver;
import com.lannomex.bluetooth.anlockblueRent.FrameScrollerShadow;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.R;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouse;
import com.lannomex.bluetooth.anlockblueRent.newversion.BleProgressDialog;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowLockuserFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowLogdataFragment;
import com.lannomex.bluetooth.anlockblueRent.newversion.ShowRoomActivity;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** The room screen's BLE jobs (ShowRoomActivity and its guest pages) against the room's stand-in lock and the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameScrollerShadow.class)
public class RoomScreenBleJobTest {
    /**
     * The address every test hands to lockOf, so the room's lock always answers at this one MAC.
     */
    private static final String MAC = "C4:00:00:00:01:01";
    private final StandInRadio radio = new StandInRadio();

    /**
     * Calls GetRentHouseList keyed by the house's lock key and parses the reply's data string as a
     * JSON array; it throws if the data is not an array. The tests treat element 0 as the room's
     * current rent.
     */
    private static JsonArray rents(DataHouse house) throws Exception {
        return JsonParser.parseString(AppDriver.cloud("GetRentHouseList", "lockKey", house.getLockkey()).data).getAsJsonArray();
    }

    @Test
    public void guestAddedOverBleIsWrittenToTheLockAndRentedInTheCloud() throws Exception {
        MainActivity main = BleJobSteps.start("空闲", "101");
        DataHouse house = BleJobSteps.room("101");
        RentLockStandIn lock = BleJobSteps.lockOf(radio, MAC, house);
        ShowRoomActivity room = BleJobSteps.openRoom(main, lock);

        // The add-guest form appears asynchronously, so the test waits up to 3 s for the check-in
        // button to exist and be shown before filling the fields.
        room.findViewById(R.id.fabaddguest).performClick();
        assertTrue(idleUntil(() -> room.findViewById(R.id.btnroomcheckinlock) != null
                && room.findViewById(R.id.btnroomcheckinlock).isShown(), 3000));
        ((TextView) room.findViewById(R.id.beditrentaddname)).setText("张三");
        ((TextView) room.findViewById(R.id.beditrentaddpwd)).setText("246810");
        // 24 * 3600 is an int, and multiplying by 1000L moves the product to long, giving
        // 86,400,000 ms ahead. Only the date part is typed in, paired with the time 12:00.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        ((TextView) room.findViewById(R.id.beditrentadddateend)).setText(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow));
        ((TextView) room.findViewById(R.id.beditrentaddtimeend)).setText("12:00");
        // One click both writes the user to the lock and records the rent in the cloud; the
        // assertions below check both sides.
        room.findViewById(R.id.btnroomcheckinlock).performClick();

        // toast waits up to 10 s for a toast containing the check-in word and returns its full
        // text, which must name the new guest.
        assertEquals("租客:张三入住成功", toast("入住", 10000));
        assertEquals(1, lock.getUsers().size());
        RentLockStandIn.User user = lock.getUsers().get(0);
        assertEquals("张三", user.name);
        assertEquals("246810", user.doorPass);
        // The comparison is at minute precision because the form supplies no seconds; the lock's
        // validEnd must be tomorrow's date at 12:00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow) + " 12:00",
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(user.validEnd));
        // The cloud rent must carry the guest's name and the checked-in state, and the screen's
        // lockuserlist must hold one entry.
        JsonObject rent = rents(house).get(0).getAsJsonObject();
        assertEquals("张三", rent.get("CustName").getAsString());
        assertEquals("入住", rent.get("State").getAsString());
        assertEquals(1, room.lockuserlist.size());
    }

    /** Room 101 with 张三 checked in (cloud rent and lock user, password 1234); its room screen open on his page. */
    private ShowRoomActivity guestPage() throws Exception {
        // The results go into fields, not locals, so that rent() and the calling test's assertions
        // can reach house and lock afterwards.
        main = BleJobSteps.start("空闲", "101");
        house = BleJobSteps.room("101");
        lock = BleJobSteps.lockOf(radio, MAC, house);
        return BleJobSteps.guestPage(main, house, lock);
    }

    /**
     * These stay null until guestPage or a test's own setup assigns them, so rent() may only be
     * called after house is set.
     */
    private MainActivity main;
    private DataHouse house;
    private RentLockStandIn lock;

    @Test
    public void guestCardsAndDoorPasswordAreWrittenToTheLock() throws Exception {
        ShowRoomActivity room = guestPage();
        // Adding a card gives the lock user exactly one card; clearing then empties that list.
        room.findViewById(R.id.btnroomrentaddcard).performClick();
        assertEquals("卡片添加成功", toast("卡片添加", 5000));
        assertEquals(1, lock.getUsers().get(0).cards.size());
        room.findViewById(R.id.btnroomrentclearcard).performClick();
        assertEquals("卡片已清除", toast("卡片已清除", 5000));
        assertTrue(lock.getUsers().get(0).cards.isEmpty());

        // The change-password dialog's content view is a single EditText. Its positive button
        // sends the new password to the lock first and to the cloud afterwards.
        room.findViewById(R.id.btnroomrenteditpass).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("5678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lock keeps both the plain password and passMd5. passMd5 must equal the MD5 bytes of
        // "5678" cut to 12 by Arrays.copyOf.
        assertTrue(idleUntil(() -> "5678".equals(lock.getUsers().get(0).doorPass), 5000));
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("5678"), 12), lock.getUsers().get(0).passMd5);
        // Both the Pass and OpenPass fields of the cloud rent must take the new password.
        assertTrue(idleUntil(() -> "5678".equals(rent("Pass")), 5000));
        assertEquals("5678", rent("OpenPass"));
    }

    @Test
    public void guestRenewedAndCheckedOutOnTheLockAndInTheCloud() throws Exception {
        ShowRoomActivity room = guestPage();
        // Renew opens a DatePickerDialog, which is set 10 days ahead. Calendar.MONTH is
        // zero-based, the same base updateDate expects, so the picked day matches day.
        room.findViewById(R.id.btnroomrentrenew).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 10);
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        // The positive button's label shows that renewing writes to the lock.
        assertEquals("续租(写入锁)", picker.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renewed end is midnight of the picked day. The cloud returns it with a T00:00:00
        // suffix, and the lock's validEnd must format to the same string.
        String renewed = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "T00:00:00";
        assertTrue(idleUntil(() -> renewed.equals(rent("RentDateEnd")), 5000));
        assertEquals(renewed, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(lock.getUsers().get(0).validEnd));

        // Check-out asks for confirmation. After it, the lock user list must empty and the cloud
        // must list no rent, so rent("State") returns null.
        room.findViewById(R.id.btnroomrentexit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> lock.getUsers().isEmpty(), 5000));
        assertTrue(idleUntil(() -> rent("State") == null, 5000));
    }

    /** A field of the room's one current rent in the cloud, or null when it has none. */
    private String rent(String field) {
        // Any failure of the cloud call or the parse becomes an AssertionError, so this method
        // declares no checked exception and fails the test directly.
        try {
            JsonArray list = rents(house);
            // An empty rent list yields null rather than an error; otherwise the field comes from
            // the first rent only.
            return list.size() == 0 ? null : list.get(0).getAsJsonObject().get(field).getAsString();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void lockUsersAreListedAndSyncedWithTheRents() throws Exception {
        main = BleJobSteps.start("空闲", "101");
        house = BleJobSteps.room("101");
        lock = BleJobSteps.lockOf(radio, MAC, house);
        // The lock holds a user the cloud does not know, and the cloud holds a rent, ending 48 h
        // ahead, that the lock does not have. Sync must settle this difference.
        Date end = new Date(System.currentTimeMillis() + 48 * 3600 * 1000L);
        lock.addUser("李四", "1111", "1111", new Date(), end);
        // ok asserts that the AddRentinNetwork call succeeded before the room screen loads its
        // rents.
        BleJobSteps.ok(AppDriver.cloud("AddRentinNetwork", "houseid", house.getHouseid(), "username", "张三",
                "loginpass", "1234", "renttime1", "2020-01-01 00:00:00",
                "renttime2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end)));
        ShowRoomActivity room = BleJobSteps.openRoom(main, lock);
        // The screen loads the cloud rents asynchronously; the test waits until the one seeded
        // rent is in rentlist.
        assertTrue(idleUntil(() -> room.rentlist.size() == 1, 5000));

        // Menu item 1 opens the lock-user dialog fragment tagged showLockuserFragment, which reads
        // the users from the lock.
        shadowOf(room).clickMenuItem(1);
        assertTrue(idleUntil(() -> room.getSupportFragmentManager().findFragmentByTag("showLockuserFragment") != null, 2000));
        ShowLockuserFragment users = (ShowLockuserFragment) room.getSupportFragmentManager().findFragmentByTag("showLockuserFragment");
        TextView sync = (TextView) users.getDialog().findViewById(R.id.btnroomsync);
        // The sync button becomes usable only after the lock read finishes; the test waits until
        // it is enabled and its label ends in "(2)".
        assertTrue(idleUntil(() -> sync.isEnabled() && sync.getText().toString().endsWith("(2)"), 5000));
        // Before syncing, the list shows the lock's own user.
        assertEquals("李四", room.lockuserlist.get(0).getUsername());

        // Sync replaces the lock's users with the cloud rents. Afterwards only the rented guest
        // remains, with his cloud password 1234, and the screen's list follows.
        sync.performClick();
        assertEquals("同步完成", toast("同步完成", 10000));
        assertEquals(1, lock.getUsers().size());
        assertEquals("张三", lock.getUsers().get(0).name);
        assertEquals("1234", lock.getUsers().get(0).doorPass);
        assertEquals("张三", room.lockuserlist.get(0).getUsername());
    }

    @Test
    public void lockUsersAndProgressShownAgainWhenTheRoomScreenIsRecreated() throws Exception {
        main = BleJobSteps.start("空闲", "101");
        lock = BleJobSteps.lockOf(radio, MAC, BleJobSteps.room("101"));
        lock.addUser("李四", "1111", "1111", new Date(), new Date(System.currentTimeMillis() + 3600 * 1000L));
        BleJobSteps.openRoom(main, lock);
        // roomScreen drives the activity's lifecycle. Menu item 1 opens the lock-user dialog, and
        // the 300 ms idle lets it start connecting before the first recreate.
        shadowOf(BleJobSteps.roomScreen.get()).clickMenuItem(1);
        AppDriver.idle(300);
        BleJobSteps.roomScreen.recreate();   // the lock-user dialog is made again, its list from the room screen
        ShowRoomActivity room = BleJobSteps.roomScreen.get();
        // After the recreate, the restored dialog starts a new connection, which shows the
        // progress dialog tagged bleProgressDialog.
        assertTrue(idleUntil(() -> room.getSupportFragmentManager().findFragmentByTag("bleProgressDialog") != null, 5000));
        BleJobSteps.roomScreen.recreate();   // while it connects again: the progress dialog is made again
        ShowRoomActivity again = BleJobSteps.roomScreen.get();
        // The second recreate happens while that connection runs, so the fragment manager holds a
        // restored BleProgressDialog.
        DialogFragment progress = (DialogFragment) again.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BleProgressDialog).findFirst().get();   // the one made again, before any new one
        // The restored progress dialog must show the lock title and the connecting message with
        // the room number again, not blank views.
        assertEquals("门锁", ((TextView) progress.getDialog().findViewById(R.id.txt_progress_title)).getText().toString());
        assertEquals("正在连接门锁:101", ((TextView) progress.getDialog().findViewById(R.id.txt_progress_message)).getText().toString());
        ListView users = (ListView) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("showLockuserFragment"))
                .getDialog().findViewById(R.id.lockuserlist);
        // The restored lock-user list must come to hold the lock's one user; it gets 10 s because
        // a reconnect may precede the read.
        assertTrue(idleUntil(() -> users.getAdapter().getCount() == 1, 10000));
    }

    @Test
    public void roomLogListsTheLocksRecords() throws Exception {
        main = BleJobSteps.start("空闲", "101");
        house = BleJobSteps.room("101");
        lock = BleJobSteps.lockOf(radio, MAC, house);
        // Two records are seeded: one 2 h old with no name and a number, and one 1 h old with a
        // name.
        lock.addLog(0x03, new Date(System.currentTimeMillis() - 7200 * 1000L), "", 0x3A001234L);
        lock.addLog(0x11, new Date(System.currentTimeMillis() - 3600 * 1000L), "张三", 0);
        ShowRoomActivity room = BleJobSteps.openRoom(main, lock);

        // Menu item 2 opens the log dialog tagged showLogdataFragment, which reads the records
        // from the lock.
        shadowOf(room).clickMenuItem(2);
        assertTrue(idleUntil(() -> room.getSupportFragmentManager().findFragmentByTag("showLogdataFragment") != null, 2000));
        ShowLogdataFragment log = (ShowLogdataFragment) room.getSupportFragmentManager().findFragmentByTag("showLogdataFragment");
        assertTrue(idleUntil(() -> log.recordlist.size() == 2, 5000));
        // Records are listed newest first, so the named record from an hour ago comes before the
        // older card record.
        assertEquals("手机开门--张三", log.recordlist.get(0).getContent());
        assertTrue(log.recordlist.get(1).getContent().startsWith("卡片开门--"));
        // A page with only two records is shorter than a full page, so no further page may be
        // requested; startindex must not pass 21 within 2 s.
        assertFalse("the short page ends the paging", idleUntil(() -> log.startindex > 21, 2000));
    }
}
