/*
 * Drives BleRentDevice into its refusal and failure paths against a RentLockStandIn held by
 * StandInRadio, reusing BleRentDeviceTest's constants, item, day and Recorder. Each test gets a
 * fresh radio, lock and device from setUp. It then starts a call, checks the call's synchronous
 * return, and compares the numeric code (from BleErrors.code) of the first error the Recorder
 * collected.
 */
package com.lannomex.bluetooth.blehomelibrary.rentblelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lannomex.bluetooth.blehomelibrary.LockUser;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.ADMIN;
import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.APART;
import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.KEY;
import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.MAC;
import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.day;
import static com.lannomex.bluetooth.blehomelibrary.rentblelock.BleRentDeviceTest.item;

/** BleRentDevice's refusals and failures: what the lock refuses, not connected, timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleRentDeviceErrorTest {

    RentLockStandIn lock;
    BleRentDevice ble;
    BleRentDeviceTest.Recorder rec;

    @Before
    public void setUp() {
        StandInRadio radio = new StandInRadio();
        lock = new RentLockStandIn(MAC, "1203", APART, ADMIN);
        lock.setLockKey(KEY);
        radio.add(lock);
        ble = new BleRentDevice(RuntimeEnvironment.getApplication(), "_T", BluetoothAdapter.getDefaultAdapter());
        rec = new BleRentDeviceTest.Recorder();
        ble.setLannomexBleCallback(rec);
    }

    /**
     * Waits up to 4000 ms for any error and returns only the first one's code, which is why tests
     * clear rec.errors before expecting a second error.
     */
    int firstError() throws Exception {
        assertTrue("an error", StandInRadio.idleUntil(() -> !rec.errors.isEmpty(), 4000));
        return code(rec.errors.get(0));
    }

    void loginAdmin() {
        assertEquals(0, ble.BleConnectForAdmin(item(MAC), APART, ADMIN));
        assertTrue(StandInRadio.idleUntil(() -> rec.logined, 4000));
    }

    @Test
    public void wrongApartmentKeyIsRefusedAndTheLockRejectsLaterCommands() throws Exception {
        assertEquals(0, ble.BleConnectForAdmin(item(MAC), "A9999999", ADMIN));
        // The connect is accepted with 0; the apartment key is refused later as error 2003, yet
        // the link stays up for the next call.
        assertEquals(2003, firstError());
        rec.errors.clear();
        // connected but not verified: the lock answers with its error frame (mark FF, 3)
        assertEquals(0, ble.BleOpenDoor());
        assertEquals(2103, firstError());
        // The lock's log stays empty: no opening was recorded.
        assertTrue(lock.getLog().isEmpty());
    }

    @Test
    public void wrongLockKeyStopsCheckInBeforeTheUserIsAdded() throws Exception {
        loginAdmin();
        assertEquals(0, ble.BleCheckIn_Admin("K99999999", new LockUser("张三", "1", "1234", day(0), day(1))));
        // Login succeeded, so 2007 comes from the check-in's lock key; no user was added.
        assertEquals(2007, firstError());
        assertTrue(lock.getUsers().isEmpty());
    }

    @Test
    public void callBeforeConnectingIsNotConnected() {
        // 1004 comes back at once, with no callback, when no link exists.
        assertEquals(1004, ble.BleOpenDoor());
    }

    @Test
    public void silentLockTimesOutAndTheLinkDrops() throws Exception {
        loginAdmin();
        lock.setAnswering(false);
        assertEquals(0, ble.BleOpenDoor());
        ((ShadowLooper) Shadow.extract(Looper.getMainLooper())).idleFor(Duration.ofSeconds(6));
        assertEquals(8000, firstError());
        assertTrue(rec.disconnected);
        // After the timeout the library has dropped the link, so calls are refused with 1004 as if
        // never connected.
        assertEquals(1004, ble.BleOpenDoor());
    }
}
