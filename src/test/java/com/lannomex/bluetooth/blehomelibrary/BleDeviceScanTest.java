/*
 * Runs BleDeviceScan of each type against a StandInRadio that carries one device of each kind, and
 * checks which device names each type reports. A receiver keeps the latest list for the finish and
 * the per-span actions in a map keyed by action, and names waits for a list, removes it and
 * returns its device names. The last two tests check that stopping a scan by hand cancels its
 * pending timeout, and that an endless scan reports each span until stopScan sends the finish
 * list.
 */
package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.bluetooth.stubs.ble.CardMachineStandIn;
import com.lannomex.bluetooth.stubs.ble.EleClosetStandIn;
import com.lannomex.bluetooth.stubs.ble.IotLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Each BleDeviceScan type lists the device kinds on air that belong to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleDeviceScanTest {

    /**
     * Keyed by broadcast action; names removes the entry it reads, so each later check waits for a
     * new broadcast.
     */
    private final Map<String, List<BleDeviceItem>> lists = new ConcurrentHashMap<String, List<BleDeviceItem>>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StandInRadio radio = new StandInRadio();
        // Each kind has its own name, so the name sets show which kinds a scan type accepted.
        radio.add(new IotLockStandIn("C1:00:00:00:00:01", "IOT-1", 1, 1, 1, 1, 1));
        radio.add(new EleClosetStandIn("C3:00:00:00:00:03", "ELE-1", new byte[14]));
        radio.add(new WifiBoxStandIn("C4:00:00:00:00:04", "GW-1", "89860400000000000000"));
        radio.add(new CardMachineStandIn("C5:00:00:00:00:05", "CARD-1"));
        IntentFilter filter = new IntentFilter(BroadcastConst.ACTION_SCAN_LISTFINISH);
        filter.addAction(BroadcastConst.ACTION_SCAN_EVERTIMESPAN);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceive(Context c, Intent intent) {
                // Each broadcast replaces the earlier list for its action, copied out of the
                // intent.
                lists.put(intent.getAction(), new ArrayList<BleDeviceItem>(
                        (ArrayList<BleDeviceItem>) intent.getSerializableExtra(BroadcastConst.EXTRA_DATA)));
            }
        }, filter);
    }

    private Set<String> names(String action) {
        assertTrue(StandInRadio.idleUntil(() -> lists.containsKey(action), 5000));
        Set<String> names = new HashSet<String>();
        for (BleDeviceItem item : lists.remove(action)) {
            names.add(item.getDeviceName());
        }
        return names;
    }

    private Set<String> scan(byte type) {
        // A new scanner for each call, running 1200 ms, then waits up to 5000 ms for its finish
        // list.
        new BleDeviceScan(context, type).startScan(1200);
        return names(BroadcastConst.ACTION_SCAN_LISTFINISH);
    }

    @Test
    public void eachScanTypeListsItsKinds() {
        // The rent and home types both list the IoT lock and the card machine; the door-control
        // type lists only the closet and the Wi-Fi box type only the gateway.
        Set<String> locks = new HashSet<String>(Arrays.asList("IOT-1", "CARD-1"));
        assertEquals(locks, scan(BleDeviceScan.SCAN_TYPE_RENT));
        assertEquals(locks, scan(BleDeviceScan.SCAN_TYPE_HOME));
        assertEquals(new HashSet<String>(Arrays.asList("ELE-1")), scan(BleDeviceScan.SCAN_TYPE_DOORCONTROL));
        assertEquals(new HashSet<String>(Arrays.asList("GW-1")), scan(BleDeviceScan.SCAN_TYPE_WIFIBOX));
    }

    @Test
    public void scanStoppedByHandLeavesNoTimeoutForTheNextScan() {
        BleDeviceScan scan = new BleDeviceScan(context, BleDeviceScan.SCAN_TYPE_WIFIBOX);
        // Starts a 300 ms scan and stops it by hand; idling the main looper delivers whatever the
        // stop posted, and clearing the map drops that result.
        scan.startScan(300);
        scan.stopScan();
        ShadowLooper.idleMainLooper();
        lists.clear();
        scan.startScan(1200);

        // 800 ms is past the first scan's 300 ms timeout but short of the new 1200 ms one, so a
        // finish list here could only come from a timeout that stopScan left behind.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertFalse(lists.containsKey(BroadcastConst.ACTION_SCAN_LISTFINISH));
        assertEquals(new HashSet<String>(Arrays.asList("GW-1")), names(BroadcastConst.ACTION_SCAN_LISTFINISH));
    }

    @Test
    public void scanEverReportsEachSpanUntilStopped() {
        BleDeviceScan scan = new BleDeviceScan(context, BleDeviceScan.SCAN_TYPE_WIFIBOX);
        // Reports every 600 ms; early spans can be empty, so the wait is for a span that holds
        // something.
        scan.startScanEver(600);
        assertTrue(StandInRadio.idleUntil(() -> lists.containsKey(BroadcastConst.ACTION_SCAN_EVERTIMESPAN)
                && !lists.get(BroadcastConst.ACTION_SCAN_EVERTIMESPAN).isEmpty(), 5000));
        assertEquals(new HashSet<String>(Arrays.asList("GW-1")), names(BroadcastConst.ACTION_SCAN_EVERTIMESPAN));
        // An endless scan sends no finish list until it is stopped.
        assertFalse(lists.containsKey(BroadcastConst.ACTION_SCAN_LISTFINISH));

        scan.stopScan();
        // Stopping the endless scan sends the finish list with what it has found.
        assertEquals(new HashSet<String>(Arrays.asList("GW-1")), names(BroadcastConst.ACTION_SCAN_LISTFINISH));
    }
}
