/*
 * Stand-in for the BLE IoT/NB lock (device) that IotBleDevice/BleIotDevice drives. A plain object
 * that advertises as a lock and answers the library's 0x7A frames (IotBleDevice/protocol) from
 * its own state. Its cipher is the project's native bleiotnative library, called through
 * BleIotDevice's native methods. Put it on air with StandInRadio.add(lock).
 */
package com.lannomex.bluetooth.stubs.ble;

import com.lannomex.bluetooth.blehomelibrary.IotBleDevice.BleIotDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wire rules kept here (BleIotProtocol, DeviceFrame, BleIotDevice.ParseIotPackage):
 * frame 7A len rnd0 rnd1 frameNo apartKey(storekey LE) iotId(build, floor, tag BE) content sum A7,
 * len = content + 17, sum = bytes [1..len-3]; content AB cmd plen param sum BA. A frame with a
 * non-zero rnd has its content (padded to 8) ciphered, key apartKey|iotId|rnd|A5A5A5A5 from the
 * phone, |5A5A5A5A back. Frames come in 20-byte writes and go back in 20-byte notifications.
 * Requests carry the auth number in param[0..3] (BE); a wrong one is refused with 0x0C, a wrong
 * apartment key with 0x08, a wrong building/floor/tag with 0x07. Replies: command + 0x10 (the
 * heartbeat stays 09, sent plain: [0]=0 [1]=voltage [7]=1 when the link is ciphered).
 * Times: 4 bytes LE, seconds since 2015-01-01 00:00 (UTC+8).
 * <p>
 * A lock awaiting init has building and floor 0 (the library then reports "device not init"
 * unless its isInit is set) and takes any keys; the BFL write (05/02) gives it its building,
 * floor, lock key, apartment key, port and NB IP, and the auth number of that frame.
 */
public class IotLockStandIn implements StandInDevice {

    public static final long EPOCH_MILLIS = 1420041600000L;
    public static final long REPLY_DELAY_MS = 20;
    public static final int MAX_USERS = 16;
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** A user checked in by password or card. */
    public static class User {
        public final String name;
        public final Date start;
        public final Date end;
        /** The password as typed, or null for a card. */
        public final String password;
        /** 8 card bytes, or null for a password. */
        public final byte[] card;

        User(String name, Date start, Date end, String password, byte[] card) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.password = password;
            this.card = card;
        }
    }

    /** One open-log entry: opentype high nibble 1 = name follows (low nibble 1 = app). */
    public static class LogEntry {
        public final int id;
        public final int opentype;
        public final Date time;
        public final String name;

        LogEntry(int id, int opentype, Date time, String name) {
            this.id = id;
            this.opentype = opentype;
            this.time = time;
            this.name = name;
        }
    }

    // ---- lock state ----
    private final String mac;
    private final String name;
    private int build;
    private int floor;
    private int tag;
    private int storekey;
    private int authNo;
    private int lockKey;
    private int voltage = 36;
    private boolean ciphered;
    private String model = "NB-M5310";
    private String mcuVersion = "IOT-V1.0.3";
    private int port;
    private String ip = "";
    private String wifi = "";
    private int broadcastType;
    private int broadcastValue;
    private final int[] suiteKeys = new int[16];
    private final long[] suiteStops = new long[16];
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<LogEntry> log = new ArrayList<LogEntry>();
    private final StandInParts.RomReceiver rom = new StandInParts.RomReceiver();
    private boolean romAllowed;

    // ---- link state ----
    private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    /** An initialised lock. */
    public IotLockStandIn(String mac, String name, int storekey, int authNo, int build, int floor, int tag) {
        this.mac = mac.toUpperCase();
        this.name = name;
        this.storekey = storekey;
        this.authNo = authNo;
        this.build = build;
        this.floor = floor;
        this.tag = tag;
    }

    /** A new lock awaiting init (building and floor 0). */
    public static IotLockStandIn awaitingInit(String mac, String name, int tag) {
        return new IotLockStandIn(mac, name, 0, 0, 0, 0, tag);
    }

    // ---- setup ----

    /** On: the heartbeat reply asks for a ciphered link; replies then go ciphered. */
    public synchronized void setCiphered(boolean ciphered) {
        this.ciphered = ciphered;
    }

    public synchronized void setVoltage(int tenthsOfVolt) {
        voltage = tenthsOfVolt;
    }

    // ---- state a test can read ----

    public synchronized boolean isInitialised() {
        return build != 0 || floor != 0;
    }

    public synchronized int getBuild() {
        return build;
    }

    public synchronized int getFloor() {
        return floor;
    }

    public synchronized int getTag() {
        return tag;
    }

    public synchronized int getStorekey() {
        return storekey;
    }

    public synchronized int getLockKey() {
        return lockKey;
    }

    public synchronized int getPort() {
        return port;
    }

    /** NB IP or domain as written. */
    public synchronized String getIp() {
        return ip;
    }

    /** The Wi-Fi text as written (GB2312). */
    public synchronized String getWifi() {
        return wifi;
    }

    public synchronized int[] getBroadcast() {
        return new int[]{broadcastType, broadcastValue};
    }

    public synchronized int[] getSuiteKeys() {
        return suiteKeys.clone();
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    /** Oldest first. */
    public synchronized List<LogEntry> getLog() {
        return new ArrayList<LogEntry>(log);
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
        // Signal strength is fixed at -60 in this stub, whereas a real radio reports a value that
        // changes with distance and surroundings.
        return -60;
    }

    @Override
    public synchronized byte[] advert() {
        return StandInParts.advert(1, voltage, lockKey, name);
    }

    @Override
    public synchronized void onDisconnected() {
        inBuffer.reset();
        romAllowed = false;
    }

    @Override
    public synchronized void onWrite(byte[] chunk, Replier replier) {
        if (romAllowed && inBuffer.size() == 0 && chunk.length == 20 && chunk[0] == (byte) 0x99) {
            byte[] r = rom.onFrame(chunk);
            if (r != null) {
                replier.send(r, REPLY_DELAY_MS);
            }
            return;
        }
        inBuffer.write(chunk, 0, chunk.length);
        byte[] buf = inBuffer.toByteArray();
        int start = 0;
        while (start < buf.length && buf[start] != 0x7A) {
            start++;
        }
        if (start + 2 > buf.length || buf.length - start < (buf[start + 1] & 0xFF)) {
            inBuffer.reset();
            inBuffer.write(buf, start, buf.length - start);
            return;
        }
        int len = buf[start + 1] & 0xFF;
        byte[] frame = Arrays.copyOfRange(buf, start, start + len);
        inBuffer.reset();
        inBuffer.write(buf, start + len, buf.length - start - len);
        if (len >= 17) {
            onFrame(frame, replier);
        }
    }

    private void onFrame(byte[] f, Replier replier) {
        byte[] rnd = Arrays.copyOfRange(f, 2, 4);
        byte[] apart = Arrays.copyOfRange(f, 5, 9);
        byte[] iotId = Arrays.copyOfRange(f, 9, 15);
        byte[] content = Arrays.copyOfRange(f, 15, f.length - 2);
        if (rnd[0] != 0 || rnd[1] != 0) {
            content = BleIotDevice.DecryptBle(content, key(apart, iotId, rnd, (byte) 0xA5));
        }
        if (content.length < 5 || content[0] != (byte) 0xAB) {
            return;
        }
        int cmd = content[1] & 0xFF;
        int plen = content[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(content, 3, 3 + plen);
        if (cmd == 0x09) {
            byte[] r = new byte[8];
            r[1] = (byte) voltage;
            r[7] = (byte) (ciphered ? 1 : 0);
            reply(0x09, r, false, replier);
            return;
        }
        int reply = cmd + 0x10;
        int error = refusal(apart, iotId, p);
        if (error != 0) {
            if (cmd == 0x05 || cmd == 0x81) {
                reply(reply, new byte[]{p.length > 4 ? p[4] : 0, 0, (byte) error}, ciphered, replier);
            } else {
                reply(reply, new byte[]{0, (byte) error}, ciphered, replier);
            }
            return;
        }
        byte[] r;
        switch (cmd) {
            case 0x01:
                r = checkIn(p);
                break;
            case 0x02:
                r = users.remove(text(p, 4, 11)) != null ? ok() : fail(0x03);
                break;
            case 0x06:
                r = openDoor(p);
                break;
            case 0x04:
                r = query(p);
                break;
            case 0x05:
                r = write(p);
                break;
            case 0x81:
                romAllowed = true;
                r = new byte[]{(byte) 0xF0, 1};
                break;
            default:
                r = fail(0x09);
                break;
        }
        reply(reply, r, ciphered, replier);
    }

    /** The refusal code of a request's keys, 0 when it may go on (a lock awaiting init takes any). */
    private int refusal(byte[] apart, byte[] iotId, byte[] p) {
        if (!isInitialised()) {
            return 0;
        }
        if (StandInParts.readLe(apart, 0, 4) != (storekey & 0xFFFFFFFFL)) {
            return 0x08;
        }
        if ((iotId[0] & 0xFF) != build || (iotId[1] & 0xFF) != floor || beInt(iotId, 2) != tag) {
            return 0x07;
        }
        if (p.length < 4 || beInt(p, 0) != authNo) {
            return 0x0C;
        }
        return 0;
    }

    private byte[] checkIn(byte[] p) {
        String who = text(p, 4, 11);
        long start = StandInParts.readLe(p, 15, 4);
        long end = StandInParts.readLe(p, 19, 4);
        if (users.containsKey(who)) {
            return fail(0x02);
        }
        if (users.size() >= MAX_USERS) {
            return fail(0x04);
        }
        if (end <= start) {
            return fail(0x05);
        }
        if (p[23] == 4) {
            String reversed = text(p, 25, 6);
            users.put(who, new User(who, date(start), date(end),
                    new StringBuilder(reversed).reverse().toString(), null));
        } else if (p[23] == 3) {
            users.put(who, new User(who, date(start), date(end), null, Arrays.copyOfRange(p, 24, 32)));
        } else {
            return fail(0x09);
        }
        return ok();
    }

    private byte[] openDoor(byte[] p) {
        long expiry = StandInParts.readLe(p, 15, 4);
        if (expiry != 0 && expiry < secs(new Date())) {
            return fail(0x05);
        }
        log.add(new LogEntry(log.size() + 1, 0x11, new Date(), text(p, 4, 11)));
        return ok();
    }

    private byte[] query(byte[] p) {
        int sel = p[4] & 0xFF;
        switch (sel) {
            case 0x52:
                return withSelector(sel, model.getBytes());
            case 0x51:
                return withSelector(sel, mcuVersion.getBytes());
            case 0x16: {
                byte[] r = new byte[97];
                r[0] = 0x16;
                for (int i = 0; i < 16; i++) {
                    r[1 + 2 * i] = (byte) (suiteKeys[i] >> 8);
                    r[2 + 2 * i] = (byte) suiteKeys[i];
                    StandInParts.writeLe(r, 33 + 4 * i, 4, suiteStops[i]);
                }
                return r;
            }
            case 0x30: {
                int pos = (int) StandInParts.readLe(p, 5, 4);
                if (pos < 1 || pos > log.size()) {
                    return fail(0x09);
                }
                LogEntry e = log.get(pos - 1);
                byte[] r = new byte[21];
                r[0] = 0x30;
                StandInParts.writeLe(r, 1, 4, e.id);
                r[5] = (byte) e.opentype;
                StandInParts.writeLe(r, 6, 4, secs(e.time));
                byte[] n = e.name.getBytes(GB2312);
                System.arraycopy(n, 0, r, 10, Math.min(11, n.length));
                return r;
            }
            default:
                return fail(0x09);
        }
    }

    private byte[] write(byte[] p) {
        int sel = p[4] & 0xFF;
        switch (sel) {
            case 0x02: {
                build = p[5] & 0xFF;
                floor = p[6] & 0xFF;
                lockKey = (p[7] & 0xFF) << 8 | (p[8] & 0xFF);
                storekey = (int) StandInParts.readLe(p, 9, 4);
                port = (int) StandInParts.readLe(p, 17, 2);
                ip = (p[19] & 0xFF) + "." + (p[20] & 0xFF) + "." + (p[21] & 0xFF) + "." + (p[22] & 0xFF);
                authNo = beInt(p, 0);
                // what the lock now holds, each as 6 characters sent last first
                String[] info = {pad6(build), pad6(floor), pad6(lockKey), pad6(port), pad6(tag)};
                byte[] r = new byte[32];
                r[0] = 0x02;
                r[1] = 1;
                for (int i = 0; i < 5; i++) {
                    byte[] s = info[i].getBytes();
                    for (int j = 0; j < 6; j++) {
                        r[2 + 6 * i + j] = s[5 - j];
                    }
                }
                return r;
            }
            case 0x03:
                tag = beInt(p, 5);
                return new byte[]{3, 1};
            case 0x04:
                wifi = new String(p, 5, p.length - 5, GB2312);
                return new byte[]{4, 1};
            case 0x0B: {
                port = (int) StandInParts.readLe(p, 5, 2);
                if (p[7] == 0) {
                    ip = (p[8] & 0xFF) + "." + (p[9] & 0xFF) + "." + (p[10] & 0xFF) + "." + (p[11] & 0xFF);
                } else {
                    ip = new String(p, 8, p[7] & 0xFF, GB2312);
                }
                return new byte[]{0x0B, 1};
            }
            case 0x0D:
                broadcastType = p[5] & 0xFF;
                broadcastValue = p[6] & 0xFF;
                return new byte[]{0x0D, 1};
            case 0x15: {
                int n = (p.length - 5) / 2;
                if (n > 16) {
                    return new byte[]{0x15, 0, 0x09};
                }
                for (int i = 0; i < n; i++) {
                    suiteKeys[i] = (p[5 + 2 * i] & 0xFF) << 8 | (p[6 + 2 * i] & 0xFF);
                }
                return new byte[]{0x15, 1};
            }
            default:
                return new byte[]{(byte) sel, 0, 0x09};
        }
    }

    // ---- frames ----

    private void reply(int cmd, byte[] param, boolean cipher, Replier replier) {
        byte[] content = new byte[param.length + 5];
        content[0] = (byte) 0xAB;
        content[1] = (byte) cmd;
        content[2] = (byte) param.length;
        System.arraycopy(param, 0, content, 3, param.length);
        content[param.length + 3] = (byte) StandInParts.sum(content, 1, param.length + 3);
        content[param.length + 4] = (byte) 0xBA;

        byte[] apart = new byte[4];
        StandInParts.writeLe(apart, 0, 4, storekey);
        byte[] iotId = {(byte) build, (byte) floor, (byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag};
        byte[] rnd = new byte[2];
        if (cipher) {
            while (rnd[0] == 0 && rnd[1] == 0) {
                random.nextBytes(rnd);
            }
            content = BleIotDevice.EncryptBle(Arrays.copyOf(content, (content.length + 7) / 8 * 8),
                    key(apart, iotId, rnd, (byte) 0x5A));
        }
        int len = content.length + 17;
        byte[] f = new byte[len];
        f[0] = 0x7A;
        f[1] = (byte) len;
        f[2] = rnd[0];
        f[3] = rnd[1];
        f[4] = 1;
        System.arraycopy(apart, 0, f, 5, 4);
        System.arraycopy(iotId, 0, f, 9, 6);
        System.arraycopy(content, 0, f, 15, content.length);
        f[len - 2] = (byte) StandInParts.sum(f, 1, len - 2);
        f[len - 1] = (byte) 0xA7;
        for (int i = 0; i < len; i += 20) {
            replier.send(Arrays.copyOfRange(f, i, Math.min(len, i + 20)), REPLY_DELAY_MS);
        }
    }

    private static byte[] key(byte[] apart, byte[] iotId, byte[] rnd, byte fill) {
        byte[] k = new byte[16];
        System.arraycopy(apart, 0, k, 0, 4);
        System.arraycopy(iotId, 0, k, 4, 6);
        System.arraycopy(rnd, 0, k, 10, 2);
        Arrays.fill(k, 12, 16, fill);
        return k;
    }

    // ---- helpers ----

    private static byte[] ok() {
        return new byte[]{1};
    }

    private static byte[] fail(int code) {
        return new byte[]{0, (byte) code};
    }

    private static byte[] withSelector(int sel, byte[] text) {
        byte[] r = new byte[text.length + 1];
        r[0] = (byte) sel;
        System.arraycopy(text, 0, r, 1, text.length);
        return r;
    }

    private static int beInt(byte[] b, int from) {
        return (b[from] & 0xFF) << 24 | (b[from + 1] & 0xFF) << 16 | (b[from + 2] & 0xFF) << 8 | (b[from + 3] & 0xFF);
    }

    /** GB2312 text of [from, from+len) up to the first zero. */
    private static String text(byte[] b, int from, int len) {
        int end = from;
        while (end < from + len && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from, GB2312);
    }

    private static String pad6(int v) {
        return String.format("%06d", v % 1000000);
    }

    private static long secs(Date d) {
        return Math.max(0, (d.getTime() - EPOCH_MILLIS) / 1000);
    }

    private static Date date(long secs) {
        return new Date(EPOCH_MILLIS + secs * 1000);
    }
}
