/*
 * Stand-in for the BLE Wi-Fi box / gateway (device) that BleWifiBox sets up. A plain object that
 * advertises as a gateway (type 4) and answers every frame of BaseData/LannomexWifiBoxOperate
 * (WriteBoxSetup, WriteGatewaySetup) and the ROM update frames from its own state, keeping what
 * was written readable. Put it on air with StandInRadio.add(box).
 */
package com.lannomex.bluetooth.stubs.ble;

import java.util.Arrays;

/**
 * Wire rules kept here (BleWifiBox.ProcessReceiveData): plain 20-byte frames
 * AA (cmd<<4|mark) len data16 sum, sum = (byte1 + len + data) & FF; only cmd 1 (write) is
 * taken. Reply AA (0x80|cmd<<4|mark) len [3]=01 ok (00 refused) [4..] data, sum at [19]. The
 * apartment (01) and IP (02) replies carry 10 bytes each of the box's 20-digit CCID. Marks: 01
 * apartment text, or building/floor/channel in a gateway setup; 02 IP text; 03 port text;
 * 04/05/06 SSID, password, type; 07 store key and auth number (LE4 each); 08 name (16 bytes,
 * zero padded); 09 heartbeat; 0A/0B/0C the backup SSID, password, type; 0F restart, which applies
 * what was written. A field the frame can't hold (len over 16) is refused.
 */
public class WifiBoxStandIn implements StandInDevice {

    public static final long REPLY_DELAY_MS = 20;

    private final String mac;
    private final String ccid;
    private volatile boolean answering = true;

    // ---- what was written (since the last restart, and applied at it) ----
    private final byte[][] written = new byte[16][];
    private final byte[][] applied = new byte[16][];
    private int restarts;
    private final StandInParts.RomReceiver rom = new StandInParts.RomReceiver();

    public WifiBoxStandIn(String mac, String name, String ccid) {
        this.mac = mac.toUpperCase();
        this.ccid = ccid;
        applied[0x08] = Arrays.copyOf(name.getBytes(), 16);
    }

    /** false: the box takes frames but answers none (the library's 5 s timeout path). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    // ---- state a test can read (the values the last restart applied) ----

    public synchronized int getRestarts() {
        return restarts;
    }

    /** Apartment text of a box setup. */
    public synchronized String getApart() {
        return text(0x01);
    }

    /** Building, floor, channel of a gateway setup. */
    public synchronized byte[] getBuildFloorChannel() {
        return applied[0x01] == null ? null : Arrays.copyOf(applied[0x01], 3);
    }

    public synchronized String getIp() {
        return text(0x02);
    }

    public synchronized String getPort() {
        return text(0x03);
    }

    public synchronized String getSsid() {
        return text(0x04);
    }

    public synchronized String getPassword() {
        return text(0x05);
    }

    /** The type byte as sent (the library sends the first character of the type text). */
    public synchronized int getSsidType() {
        return applied[0x06] == null ? -1 : applied[0x06][0];
    }

    public synchronized String getName() {
        return text(0x08);
    }

    /** Store key of a gateway setup. */
    public synchronized int getStorekey() {
        return applied[0x07] == null ? 0 : (int) StandInParts.readLe(applied[0x07], 0, 4);
    }

    /** Auth number of a gateway setup. */
    public synchronized int getAuthNo() {
        return applied[0x07] == null ? 0 : (int) StandInParts.readLe(applied[0x07], 4, 4);
    }

    public synchronized int getHeartbeat() {
        return applied[0x09] == null ? -1 : applied[0x09][0] & 0xFF;
    }

    public synchronized String getBackupSsid() {
        return text(0x0A);
    }

    public synchronized String getBackupPassword() {
        return text(0x0B);
    }

    public synchronized int getBackupSsidType() {
        return applied[0x0C] == null ? -1 : applied[0x0C][0];
    }

    /** The image of the last ROM update that passed its file check, or null. */
    public byte[] getRomImage() {
        return rom.lastImage();
    }

    private String text(int mark) {
        byte[] b = applied[mark];
        if (b == null) {
            return null;
        }
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end);
    }

    // ---- on air ----

    @Override
    public String address() {
        return mac;
    }

    @Override
    public int rssi() {
        // Every advert reports the same -55. A real radio's reading varies with distance and
        // noise, so app code that filters or sorts by signal strength always sees this one value
        // here.
        return -55;
    }

    @Override
    public synchronized byte[] advert() {
        return StandInParts.advert(4, 50, 0, getName());
    }

    @Override
    public synchronized void onDisconnected() {
        Arrays.fill(written, null);
    }

    @Override
    public synchronized void onWrite(byte[] f, Replier replier) {
        if (!answering || f.length != 20) {
            return;
        }
        if (f[0] == (byte) 0x99) {
            byte[] r = rom.onFrame(f);
            if (r != null) {
                replier.send(r, REPLY_DELAY_MS);
            }
            return;
        }
        if (f[0] != (byte) 0xAA || ((f[1] >> 4) & 0x0F) != 1) {
            return;
        }
        int mark = f[1] & 0x0F;
        int len = f[2];
        byte[] r = new byte[20];
        r[0] = (byte) 0xAA;
        r[1] = (byte) (0x80 | f[1]);
        r[2] = 1;
        boolean ok = len >= 0 && len <= 16 && (mark >= 0x01 && mark <= 0x0C || mark == 0x0F);
        if (ok && mark == 0x0F) {
            for (int i = 0; i < 16; i++) {
                if (written[i] != null) {
                    applied[i] = written[i];
                }
            }
            Arrays.fill(written, null);
            restarts++;
        } else if (ok) {
            written[mark] = Arrays.copyOfRange(f, 3, 3 + len);
            if (mark == 0x01 || mark == 0x02) {
                byte[] id = Arrays.copyOf(ccid.getBytes(), 20);
                System.arraycopy(id, mark == 0x01 ? 0 : 10, r, 4, 10);
                r[2] = 11;
            }
        }
        r[3] = (byte) (ok ? 1 : 0);
        r[19] = (byte) StandInParts.sum(r, 1, 19);
        replier.send(r, REPLY_DELAY_MS);
    }
}
