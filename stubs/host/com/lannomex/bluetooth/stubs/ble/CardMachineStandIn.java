/*
 * Stand-in for the BLE card machine (card issuer, device) whose frames BleCardMachine/
 * BleCardMachineOperate builds. A plain object that advertises as a card issuer (type 5) and
 * answers those frames from its own state. The library has no link code for it; it is on air for
 * the scanners and takes frames written to it. Put it on air with StandInRadio.add(machine).
 */
package com.lannomex.bluetooth.stubs.ble;

import java.util.Arrays;

/**
 * Wire rules kept here (BleCardMachineProtocol): plain 20-byte frames AA (cmd<<4|mark) len data16
 * sum, sum = (byte1 + len + data) & FF, where only the low nibble of the command survives the
 * shift (write 0x32 arrives as 2). A frame whose sum is wrong is refused. Reply
 * AA (0x80|byte1) 01 [3]=01 ok (00 refused), sum at [19]. Write mark 1 sets the apartment number.
 */
public class CardMachineStandIn implements StandInDevice {

    public static final long REPLY_DELAY_MS = 20;

    private final String mac;
    private final String name;
    private byte[] apart = new byte[0];

    public CardMachineStandIn(String mac, String name) {
        this.mac = mac.toUpperCase();
        this.name = name;
    }

    /** The apartment number written last. */
    public synchronized byte[] getApart() {
        return apart.clone();
    }

    @Override
    public String address() {
        return mac;
    }

    @Override
    public int rssi() {
        // Signal strength is fixed at -66 in this stub, whereas a real radio reports a value that
        // changes with distance and surroundings.
        return -66;
    }

    @Override
    public byte[] advert() {
        return StandInParts.advert(5, 48, 0, name);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public synchronized void onWrite(byte[] f, Replier replier) {
        if (f.length != 20 || f[0] != (byte) 0xAA) {
            return;
        }
        int len = f[2];
        boolean ok = (byte) StandInParts.sum(f, 1, 19) == f[19] && len >= 0 && len <= 16;
        if (ok && (f[1] & 0xFF) == 0x21) {
            apart = Arrays.copyOfRange(f, 3, 3 + len);
        } else {
            ok = false;
        }
        byte[] r = new byte[20];
        r[0] = (byte) 0xAA;
        r[1] = (byte) (0x80 | f[1]);
        r[2] = 1;
        r[3] = (byte) (ok ? 1 : 0);
        r[19] = (byte) StandInParts.sum(r, 1, 19);
        replier.send(r, REPLY_DELAY_MS);
    }
}
