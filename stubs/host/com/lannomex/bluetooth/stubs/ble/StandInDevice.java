/*
 * Stand-in for a BLE device on air (the BLE rent lock and the library's other device kinds): the
 * device side only, bytes in -> bytes out, and its advertisement. StandInRadio carries these over
 * Robolectric's Bluetooth shadows.
 */
package com.lannomex.bluetooth.stubs.ble;

/**
 * One device as the radio sees it. The radio offers it the standard GATT service of the library
 * (GlobalBle.RX_SERVICE_UUID: RX_CHAR written by the phone, TX_CHAR notifying the phone).
 * Methods may be called on the main thread or on the app's worker threads.
 */
public interface StandInDevice {

    /** Bluetooth address, upper case "AA:BB:CC:DD:EE:FF". */
    String address();

    /** Signal strength reported with each advertisement. */
    int rssi();

    /** The scan record advertised now (AD structures, as onLeScan hands them to the app). */
    byte[] advert();

    /** A frame the phone wrote to RX_CHAR; answers go out through the replier. */
    void onWrite(byte[] frame, Replier replier);

    /** The GATT link was closed (by either side). */
    void onDisconnected();

    /** Sends frames back to the phone as TX_CHAR notifications of the current link. */
    interface Replier {
        /** Notifies the frame after delayMs of main-looper time (dropped if the link closed). */
        void send(byte[] frame, long delayMs);
    }
}
