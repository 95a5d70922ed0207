/*
 * Stand-in for the air between the app and its BLE devices (the BLE rent lock and the library's
 * other device kinds): puts StandInDevice objects "on air" over Robolectric 4.18.1's Bluetooth
 * shadows. The radio part only; what a device answers lives in the device classes.
 */
package com.lannomex.bluetooth.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Scanning: while the app has legacy LE scan callbacks registered (BluetoothAdapter.startLeScan,
 * seen through ShadowBluetoothAdapter.getLeScanCallbacks()), each device that is not connected is
 * reported through onLeScan(device, rssi, scanRecord) on the main looper every
 * ADVERT_INTERVAL_MS of looper time. The tick re-posts itself while devices are on air, so drive
 * the main looper with idle(), idleFor() or runToEndOfTasks(), never runUntilEmpty().
 * <p>
 * Connecting: each device's BluetoothDevice gets a gatt connection interceptor. On connectGatt the
 * shadow gatt is given the service and the connection is reported on the main looper (the app
 * stores the returned gatt first). The shadow itself answers discoverServices
 * (onServicesDiscovered), writeDescriptor (onDescriptorWrite) and writeCharacteristic
 * (onCharacteristicWrite), all synchronously. The radio wraps the app's gatt callback: a write to
 * RX_CHAR (getLatestWrittenBytes) goes to the device, the CCCD write switches notifications on, a
 * disconnect tells the device. Replies reach the app's onCharacteristicChanged on the main looper.
 */
public class StandInRadio {

    public static final long ADVERT_INTERVAL_MS = 500;

    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StandInDevice> devices = new CopyOnWriteArrayList<StandInDevice>();
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private boolean advertising = false;

    /** The radio of the default adapter (the one BluetoothManager.getAdapter() returns), switched on. */
    public StandInRadio() {
        this(BluetoothAdapter.getDefaultAdapter());
    }

    public StandInRadio(BluetoothAdapter adapter) {
        this.adapter = adapter;
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
    }

    /** Puts the device on air: it advertises and accepts GATT connections. */
    public void add(final StandInDevice device) {
        devices.add(device);
        BluetoothDevice btDevice = adapter.getRemoteDevice(device.address());
        ShadowBluetoothDevice shadowDevice = Shadow.extract(btDevice);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                if (devices.contains(device)) {
                    new Link(device, gatt);
                }
            }
        });
        if (!advertising) {
            advertising = true;
            mainHandler.post(advertTick);
        }
    }

    /** Takes the device off air: no more adverts or connections; an open link is dropped. */
    public void remove(StandInDevice device) {
        devices.remove(device);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(adapter.getRemoteDevice(device.address()));
        shadowDevice.setGattConnectionInterceptor(null);
        for (Link link : links) {
            if (link.device == device) {
                link.dropFromDevice();
            }
        }
    }

    /** Whether the app holds an open GATT link to the device. */
    public boolean isConnected(StandInDevice device) {
        for (Link link : links) {
            if (link.device == device && link.isOpen()) {
                return true;
            }
        }
        return false;
    }

    private final Runnable advertTick = new Runnable() {
        @Override
        public void run() {
            if (devices.isEmpty()) {
                advertising = false;
                return;
            }
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks());
            if (!callbacks.isEmpty()) {
                for (StandInDevice device : devices) {
                    if (isConnected(device)) {
                        continue;
                    }
                    BluetoothDevice btDevice = adapter.getRemoteDevice(device.address());
                    byte[] record = device.advert();
                    String name = advertName(record);
                    if (name != null) {
                        ((ShadowBluetoothDevice) Shadow.extract(btDevice)).setName(name);
                    }
                    for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                        callback.onLeScan(btDevice, device.rssi(), record.clone());
                    }
                }
            }
            mainHandler.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    /** The 0x09 complete local name of a scan record, or null. */
    private static String advertName(byte[] record) {
        int pos = 0;
        while (pos < record.length && record[pos] != 0) {
            int len = record[pos] & 0xFF;
            if (pos + len >= record.length) {
                break;
            }
            if (record[pos + 1] == 0x09) {
                return new String(record, pos + 2, len - 1);
            }
            pos += len + 1;
        }
        return null;
    }

    /**
     * Idles the main looper in small steps, letting looper time follow real time so the app's
     * worker threads (its sleeps are real) keep pace, until done is true or maxMillis have passed.
     */
    public static boolean idleUntil(BooleanSupplier done, long maxMillis) {
        ShadowLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
            looper.idleFor(Duration.ofMillis(5));
        }
        return true;
    }

    /** One GATT connection: wraps the app's callback and carries frames both ways. */
    private final class Link extends BluetoothGattCallback implements StandInDevice.Replier {
        final StandInDevice device;
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic rxChar;
        final BluetoothGattCharacteristic txChar;
        volatile boolean open = true;
        volatile boolean notifying = false;

        Link(StandInDevice device, BluetoothGatt gatt) {
            this.device = device;
            this.gatt = gatt;
            this.shadowGatt = Shadow.extract(gatt);
            this.app = shadowGatt.getGattCallback();

            BluetoothGattService service = new BluetoothGattService(GlobalBle.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rxChar = new BluetoothGattCharacteristic(GlobalBle.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            txChar = new BluetoothGattCharacteristic(GlobalBle.TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            txChar.addDescriptor(new BluetoothGattDescriptor(GlobalBle.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rxChar);
            service.addCharacteristic(txChar);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(txChar);
            shadowGatt.setGattCallback(this);
            // one central at a time, as the locks allow
            for (Link old : links) {
                if (old.device == device) {
                    old.closed();
                }
            }
            links.add(this);

            // after connectGatt has returned the gatt to the app
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (open && !shadowGatt.isClosed()) {
                        shadowGatt.notifyConnection(Link.this.device.address());
                    }
                }
            });
        }

        /** Open until disconnected; a gatt the app closed without a disconnect counts as closed. */
        boolean isOpen() {
            if (open && shadowGatt.isClosed()) {
                closed();
            }
            return open;
        }

        void dropFromDevice() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (open) {
                        shadowGatt.notifyDisconnection(device.address());
                        closed();
                    }
                }
            });
        }

        private void closed() {
            if (open) {
                open = false;
                notifying = false;
                links.remove(this);
                device.onDisconnected();
            }
        }

        // ---- the phone's side of the link ----

        @Override
        public void send(final byte[] frame, long delayMs) {
            final byte[] value = frame.clone();
            // Replies are queued on the main looper, so they reach onCharacteristicChanged only
            // when a test idles it. On Android, connectGatt without a handler runs gatt callbacks
            // on a background thread. Delivery here checks only that the CCCD was written, not
            // that the app called setCharacteristicNotification, which Android also needs before
            // it passes notifications on to the callback.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!open || !notifying) {
                        return;
                    }
                    txChar.setValue(value);
                    app.onCharacteristicChanged(gatt, txChar, value);
                }
            }, delayMs);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closed();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (GlobalBle.CCCD.equals(descriptor.getUuid())) {
                byte[] value = descriptor.getValue();
                notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = shadowGatt.getLatestWrittenBytes();
            written = written == null ? null : written.clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (open && written != null && GlobalBle.RX_CHAR_UUID.equals(characteristic.getUuid())) {
                device.onWrite(written, this);
            }
        }

        // ---- everything else goes to the app unchanged ----

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }
}
