package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lannomex.bluetooth.blehomelibrary.BleErrors.code;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.bluetooth.blehomelibrary.BleError;
import com.lannomex.bluetooth.stubs.ble.CardMachineStandIn;
import com.lannomex.bluetooth.stubs.ble.EleClosetStandIn;
import com.lannomex.bluetooth.stubs.ble.IotLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** LannomexBleScan's callback sees each kind with its advertised type, then the timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LannomexBleScanTest {

    @Test
    public void callbackGetsTypedDevicesThenTimeout() throws Exception {
        StandInRadio radio = new StandInRadio();
        radio.add(new IotLockStandIn("C1:00:00:00:00:01", "IOT-1", 1, 1, 1, 1, 1));
        radio.add(new EleClosetStandIn("C3:00:00:00:00:03", "ELE-1", new byte[14]));
        radio.add(new WifiBoxStandIn("C4:00:00:00:00:04", "GW-1", "89860400000000000000"));
        radio.add(new CardMachineStandIn("C5:00:00:00:00:05", "CARD-1"));
        final Map<String, Integer> types = new ConcurrentHashMap<String, Integer>();
        final BleError[] error = new BleError[1];
        final boolean[] timedOut = new boolean[1];
        // -1 marks that the list-finished broadcast has not arrived yet.
        final int[] finished = {-1};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records how many devices the final list broadcast carries.
                finished[0] = intent.getParcelableArrayListExtra("com.lannomex.EXTRA_DATA").size();
            }
        }, new IntentFilter("com.lannomex.ACTION_SCAN_LISTFINISH_T"));

        LannomexBleScan scan = new LannomexBleScan(RuntimeEnvironment.getApplication(), "_T", BluetoothAdapter.getDefaultAdapter());
        scan.setLannomexBleScanCallback(new LannomexBleScanCallback() {
            public void onCallError(BleError bleError) { error[0] = bleError; }
            public void onScanList(ArrayList<LannomexBleDeviceItem> devlist) {
                for (LannomexBleDeviceItem item : devlist) {
                    types.put(item.name, item.deviceType);
                }
            }
            public void onScanTimeout() { timedOut[0] = true; }
        });
        // a scan stopped by hand leaves no timeout behind for the next one
        scan.startScan(300);
        scan.stopScan();
        scan.startScan(1200);
        // Advances 800 ms, past the 300 ms of the stopped scan; had that scan's timeout survived,
        // scanning would already have stopped.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(scan.isScanning());
        // Waits for the timeout of the 1200 ms scan.
        assertTrue(StandInRadio.idleUntil(() -> timedOut[0], 5000));

        assertEquals(Integer.valueOf(1), types.get("IOT-1"));
        assertEquals(Integer.valueOf(3), types.get("ELE-1"));
        assertEquals(Integer.valueOf(4), types.get("GW-1"));
        assertEquals(Integer.valueOf(5), types.get("CARD-1"));
        // The timeout is also reported through onCallError with code 8000, and scanning has ended.
        assertEquals(8000, code(error[0]));
        assertFalse(scan.isScanning());
        // After the timeout the whole list of four devices is broadcast.
        assertTrue(StandInRadio.idleUntil(() -> finished[0] == 4, 2000));
    }

    @Test
    public void resultWithoutScanRecordIsListed() {
        LannomexBleScan scan = new LannomexBleScan(RuntimeEnvironment.getApplication(), "_T", BluetoothAdapter.getDefaultAdapter());
        final ArrayList<String> macs = new ArrayList<String>();
        scan.setLannomexBleScanCallback(new LannomexBleScanCallback() {
            public void onCallError(BleError bleError) { }
            public void onScanList(ArrayList<LannomexBleDeviceItem> devlist) { macs.add(devlist.get(0).mac); }
            public void onScanTimeout() { }
        });
        // A result with a null scan record, so nothing in it gives a name or a type.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C6:00:00:00:00:06"), null, -60, 0);
        // a new device, then the same one again
        scan.scanCallback.onScanResult(1, result);
        scan.scanCallback.onScanResult(1, result);

        // onScanList fires for the repeated result too, with the same device at the head of the
        // list.
        assertEquals(2, macs.size());
        assertEquals("C6:00:00:00:00:06", macs.get(1));
    }
}
