/*
 * Stand-in for the BLE e-closet / elevator-entry lock (device) that BleEleCloset drives. A plain
 * object that advertises as a door/elevator control (type 3) and answers the library's masked
 * 20-byte frames (BaseData/LannomexProtocol*, the Ele* commands) and the ROM update frames from
 * its own state. Put it on air with StandInRadio.add(closet).
 */
package com.lannomex.bluetooth.stubs.ble;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wire rules kept here (BleEleCloset.ProcessReceiveData): AA 5A cmd mark data14 sum A5, bytes
 * 1..19 XORed with SecurityEncode.PrngEncpty/PrngDecpty both ways. One reply per request,
 * cmd + 0x10, [0]=1 ok; none to the time set (03/01). Errors: mark FF, [0] = 1 unknown command,
 * 2 bad parameter, 3 the link has not passed the system check (09/80 with the 14-byte code),
 * 6 no key in the closet lock, 7 initialised with another init key.
 * Logs (01/83 key log, 01/30 lock log) are read by id from 1, newest first: [0..1] id LE,
 * [2..5] time (LE seconds since 2015-01-01 00:00 UTC+8; 0 past the last), [6..9] user, [10..13]
 * lock (LE). Each key given (02/82) is logged in the key log; openLock() adds to the lock log.
 * Key times are minutes since the same start, 3 bytes LE.
 */
public class EleClosetStandIn implements StandInDevice {

    public static final long EPOCH_MILLIS = 1420041600000L;
    public static final long REPLY_DELAY_MS = 20;
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** A key given to the current user. */
    public static class Key {
        public final int index;
        /** Lock code, 0 for a rule key. */
        public final int lockCode;
        /** 6 rule bytes, null for a lock-code key. */
        public final byte[] rule;
        public final Date start;
        public final Date end;

        Key(int index, int lockCode, byte[] rule, Date start, Date end) {
            this.index = index;
            this.lockCode = lockCode;
            this.rule = rule;
            this.start = start;
            this.end = end;
        }
    }

    private static class LogRecord {
        final long secs;
        final int user;
        final int lock;

        LogRecord(long secs, int user, int lock) {
            this.secs = secs;
            this.user = user;
            this.lock = lock;
        }
    }

    // ---- closet state ----
    private final String mac;
    private byte[] name;
    private byte[] verifyCode;
    private byte[] initKey;
    private int userId;
    private String userName = "";
    private final Map<Integer, Key> keys = new TreeMap<Integer, Key>();
    private final List<LogRecord> keyLog = new ArrayList<LogRecord>();
    private final List<LogRecord> lockLog = new ArrayList<LogRecord>();
    /**
     * The battery level starts at 87 and no frame or setter changes it, whereas a real closet
     * reports what it measures.
     */
    private int battery = 87;
    private String romVersion = "ELE-V1.2.0";
    private long clockOffsetMillis;
    private final StandInParts.RomReceiver rom = new StandInParts.RomReceiver();

    // ---- link state ----
    private boolean verified;

    /** verifyCode: the 14-byte system code a link must present first. */
    public EleClosetStandIn(String mac, String name, byte[] verifyCode) {
        this.mac = mac.toUpperCase();
        this.name = name.getBytes();
        this.verifyCode = Arrays.copyOf(verifyCode, 14);
    }

    // ---- setup ----

    /** The closet lock was opened by a user: a lock-log entry now. */
    public synchronized void openLock(int user, int lock) {
        lockLog.add(0, new LogRecord(secs(now()), user, lock));
    }

    // ---- state a test can read ----

    public synchronized String getName() {
        return new String(trim(name));
    }

    public synchronized byte[] getVerifyCode() {
        return verifyCode.clone();
    }

    public synchronized byte[] getInitKey() {
        return initKey == null ? null : initKey.clone();
    }

    public synchronized int getUserId() {
        return userId;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized List<Key> getKeys() {
        return new ArrayList<Key>(keys.values());
    }

    /** The closet's clock. */
    public synchronized Date getTime() {
        return now();
    }

    /** The image of the last ROM update that passed its file check, or null. */
    public byte[] getRomImage() {
        return rom.lastImage();
    }

    // ---- on air ----

    @Override
    public String address() {
        return mac;
    }

    @Override
    public int rssi() {
        // Signal strength is fixed at -58 in this stub, whereas a real radio reports a value that
        // changes with distance and surroundings.
        return -58;
    }

    @Override
    public synchronized byte[] advert() {
        return StandInParts.advert(3, 60, 0, getName());
    }

    @Override
    public synchronized void onDisconnected() {
        verified = false;
    }

    @Override
    public synchronized void onWrite(byte[] frame, Replier replier) {
        if (frame.length != 20) {
            return;
        }
        if (frame[0] == (byte) 0x99) {
            byte[] r = verified ? rom.onFrame(frame) : null;
            if (r != null) {
                replier.send(r, REPLY_DELAY_MS);
            }
            return;
        }
        if (frame[0] != (byte) 0xAA) {
            return;
        }
        byte[] f = mask(frame.clone(), SecurityEncode.PrngDecpty(frame));
        int cmd = f[2] & 0xFF;
        int mark = f[3] & 0xFF;
        byte[] d = Arrays.copyOfRange(f, 4, 18);
        if (cmd == 0x09 && mark == 0x80) {
            verified = Arrays.equals(d, verifyCode);
            send(replier, 0x19, 0x80, verified ? 1 : 0);
            return;
        }
        if (!verified) {
            send(replier, cmd + 0x10, 0xFF, 3);
            return;
        }
        switch (cmd << 8 | mark) {
            case 0x0301: // time set, no reply
                clockOffsetMillis = EPOCH_MILLIS + StandInParts.readLe(d, 0, 4) * 1000 - System.currentTimeMillis();
                return;
            case 0x0206:
                if (initKey != null && !Arrays.equals(initKey, Arrays.copyOf(d, 10))) {
                    send(replier, 0x12, 0xFF, 7);
                    return;
                }
                initKey = Arrays.copyOf(d, 10);
                send(replier, 0x12, 0x06, 1);
                return;
            case 0x0252:
                verifyCode = d.clone();
                send(replier, 0x12, 0x52, 1);
                return;
            case 0x0202:
                name = Arrays.copyOf(d, 8);
                send(replier, 0x12, 0x02, 1);
                return;
            case 0x0281:
                userId = (int) StandInParts.readLe(d, 0, 4);
                userName = new String(trim(Arrays.copyOfRange(d, 4, 13)), GB2312);
                keys.clear();
                send(replier, 0x12, 0x81, 1);
                return;
            case 0x0282:
                putKey(d, replier);
                return;
            case 0x0183:
                sendLog(replier, 0x83, keyLog, (int) StandInParts.readLe(d, 0, 2));
                return;
            case 0x0130:
                sendLog(replier, 0x30, lockLog, (int) StandInParts.readLe(d, 0, 2));
                return;
            case 0x0101: {
                byte[] r = new byte[4];
                StandInParts.writeLe(r, 0, 4, secs(now()));
                send(replier, 0x11, 0x01, r);
                return;
            }
            case 0x0103:
                send(replier, 0x11, 0x03, battery);
                return;
            case 0x0151:
                send(replier, 0x11, 0x51, Arrays.copyOf(romVersion.getBytes(), 12));
                return;
            case 0x81F0:
                send(replier, 0x91, 0xF0, 1);
                return;
            default:
                send(replier, cmd + 0x10, 0xFF, 1);
        }
    }

    private void putKey(byte[] d, Replier replier) {
        Date start = new Date(EPOCH_MILLIS + StandInParts.readLe(d, 1, 3) * 60000);
        Date end = new Date(EPOCH_MILLIS + StandInParts.readLe(d, 4, 3) * 60000);
        Key key;
        if (d[7] == 1) {
            key = new Key(d[0], (int) StandInParts.readLe(d, 8, 4), null, start, end);
        } else if (d[7] == 2) {
            key = new Key(d[0], 0, Arrays.copyOfRange(d, 8, 14), start, end);
        } else {
            send(replier, 0x12, 0xFF, 2);
            return;
        }
        keys.put(key.index, key);
        keyLog.add(0, new LogRecord(secs(now()), userId, key.lockCode));
        send(replier, 0x12, 0x82, 1);
    }

    private void sendLog(Replier replier, int mark, List<LogRecord> log, int id) {
        byte[] r = new byte[14];
        StandInParts.writeLe(r, 0, 2, id);
        if (id >= 1 && id <= log.size()) {
            LogRecord e = log.get(id - 1);
            StandInParts.writeLe(r, 2, 4, e.secs);
            StandInParts.writeLe(r, 6, 4, e.user);
            StandInParts.writeLe(r, 10, 4, e.lock);
        }
        send(replier, 0x11, mark, r);
    }

    // ---- frames ----

    private void send(Replier replier, int cmd, int mark, int first) {
        send(replier, cmd, mark, new byte[]{(byte) first});
    }

    private void send(Replier replier, int cmd, int mark, byte[] payload) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xAA;
        f[1] = 0x5A;
        f[2] = (byte) cmd;
        f[3] = (byte) mark;
        System.arraycopy(payload, 0, f, 4, Math.min(14, payload.length));
        f[18] = (byte) StandInParts.sum(f, 2, 18);
        f[19] = (byte) 0xA5;
        replier.send(mask(f, SecurityEncode.PrngEncpty(f)), REPLY_DELAY_MS);
    }

    private static byte[] mask(byte[] f, byte[] key) {
        f[1] ^= key[0];
        f[19] ^= key[1];
        for (int i = 2; i < 19; i++) {
            f[i] ^= key[i];
        }
        return f;
    }

    // ---- helpers ----

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffsetMillis);
    }

    private static long secs(Date d) {
        return Math.max(0, (d.getTime() - EPOCH_MILLIS) / 1000);
    }

    private static byte[] trim(byte[] b) {
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return Arrays.copyOf(b, end);
    }
}
