/*
 * Stand-in for the BLE rent lock (device). The lock itself is not rebuilt: this plain object
 * advertises as one and answers the library's 20-byte frames (BleRentDevice,
 * BaseData/LannomexProtocol*) from its own state, so the app's BLE code runs under Robolectric.
 * Put it on air with StandInRadio.add(lock).
 */
package com.lannomex.bluetooth.stubs.ble;

import android.util.Log;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Wire rules kept here (see BleRentDevice.ProcessReceiveData for the reader):
 * 0xAA frames both ways: [0]=AA [1]=5A [2]=cmd [3]=mark [4..17]=payload [18]=sum [19]=A5, masked
 * with SecurityEncode.PrngDecpty/PrngEncpty (requests masked with HomePrngDecpty are taken too: BleDevice
 * sends every frame after the first of a call so). One reply per request, cmd = request cmd + 0x10, none
 * to the time set (03/01). Errors: mark FF, payload[0] = 1 unknown command, 2 bad parameter,
 * 3 not authenticated (no apartment check passed on this link), 5 user expired.
 * 0x99 frames (ROM update) are not masked: [1..2] block address, [3] cmd, [4] mark, [5..] data,
 * [19] sum of [1..18].
 * Times on the wire: 4 bytes little-endian, seconds since 2015-01-01 00:00 (UTC+8).
 * <p>
 * Advert: 0x07 the service UUID (little-endian), 0xFF manufacturer data 69 07 then [2] device type
 * (1 lock, 9 awaiting init), [3] voltage in 0.1 V, [4] 0, [5..6] lock id = the room number of its
 * building/floor/room, little-endian (0 until written: the app then writes it from the cloud),
 * [7] not-opened flag, [8..9] 0; 0x09 the lock name (its room number).
 * <p>
 * A lock awaiting init accepts any apartment key and admin password and keeps the ones of the link
 * that writes its lock key (02/06), which makes it an initialised lock (type 1).
 */
public class RentLockStandIn implements StandInDevice {
    private static final String TAG = "RentLockStandIn";

    /** 2015-01-01 00:00 (UTC+8), the protocol's time base. */
    public static final long LOCK_EPOCH_MILLIS = 1420041600000L;
    public static final long REPLY_DELAY_MS = 20;
    /** Time the guest takes to hold a card to the reader after the prompt. */
    public static final long CARD_DELAY_MS = 1000;
    public static final int MAX_USERS = 50;

    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final byte ADMIN_ID = (byte) 0xFA;
    private static final byte ALL_USERS = (byte) 0xFB;

    /** A user kept in the lock. */
    public static class User {
        public final int id;
        /** GB2312, at most 9 bytes as the lock keeps it. */
        public final String name;
        /** First 12 bytes of the MD5 of the phone password, null if none set. */
        public final byte[] passMd5;
        /** Door password as typed, "" if none. */
        public final String doorPass;
        public final Date validStart;
        public final Date validEnd;
        public final List<Long> cards;

        User(UserRecord r) {
            id = r.id;
            name = new String(r.name, GB2312).trim();
            passMd5 = r.passMd5 == null ? null : r.passMd5.clone();
            doorPass = doorPassText(r.doorPass);
            validStart = r.validStart < 0 ? null : toDate(r.validStart);
            validEnd = r.validEnd < 0 ? null : toDate(r.validEnd);
            cards = new ArrayList<Long>(r.cards);
        }
    }

    /** One open-log entry. */
    public static class LogEntry {
        /** Low nibble 1 phone, 3 card ...; high nibble 0 card number follows, 1 name follows. */
        public final int type;
        public final Date time;
        public final String name;
        public final long card;

        LogEntry(int type, long secs, String name, long card) {
            this.type = type;
            this.time = toDate(secs);
            this.name = name;
            this.card = card;
        }

        long secs() {
            return (time.getTime() - LOCK_EPOCH_MILLIS) / 1000;
        }
    }

    protected static class UserRecord {
        int id;
        byte[] name;
        byte[] passMd5;
        byte[] doorPass = new byte[8];
        long validStart = -1;
        long validEnd = -1;
        List<Long> cards = new ArrayList<Long>();
    }

    // ---- lock state ----
    private final String mac;
    private int rssi = -62;
    private int voltage = 58;
    protected boolean initialised;
    private boolean notOpened;
    private byte[] apartKey;          // 12 bytes, null while awaiting init
    private byte[] adminMd5;          // 12 bytes, null while awaiting init
    private String lockKey = "";
    private byte[] lockName;
    private int building;
    private int floor;
    private int room;
    private String romVersion = "V2.1.0";
    protected final TreeMap<Integer, UserRecord> users = new TreeMap<Integer, UserRecord>();
    protected final List<Long> adminCards = new ArrayList<Long>();
    protected final List<LogEntry> log = new ArrayList<LogEntry>();
    private long clockOffsetMillis = 0;
    private long nextCard;
    private volatile boolean answering = true;

    // ---- link state ----
    protected boolean apartChecked;
    private byte[] linkApartKey;
    private byte[] linkAdminMd5;
    protected int loginId = -1;

    // ---- ROM update ----
    private byte[] romImage;
    private int romSize;
    private byte[] lastRom;

    /** An initialised lock of the apartment. */
    public RentLockStandIn(String mac, String name, String apartKey, String adminPass) {
        this.mac = mac.toUpperCase();
        this.lockName = name.getBytes();
        this.initialised = true;
        this.apartKey = pad(apartKey.trim().getBytes(), 12);
        this.adminMd5 = md5Prefix(adminPass.trim());
        this.nextCard = 0x3A000000L | (this.mac.hashCode() & 0xFFFF) << 4;
    }

    /** A new lock awaiting init (device type 9). */
    public static RentLockStandIn awaitingInit(String mac, String name) {
        RentLockStandIn lock = new RentLockStandIn(mac, name, "", "");
        lock.initialised = false;
        lock.apartKey = null;
        lock.adminMd5 = null;
        return lock;
    }

    // ---- setup (before or between runs) ----

    public synchronized void setLockKey(String key) {
        lockKey = key;
    }

    public synchronized void setBuildingFloorRoom(int building, int floor, int room) {
        this.building = building;
        this.floor = floor;
        this.room = room;
    }

    public synchronized void setVoltage(int tenthsOfVolt) {
        voltage = tenthsOfVolt;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Adds a user as a check-in would; returns its id (0 when the lock is full). */
    public synchronized int addUser(String name, String phonePass, String doorPass, Date start, Date end) {
        UserRecord u = newUser(name.getBytes(GB2312));
        if (u == null) {
            return 0;
        }
        u.passMd5 = md5Prefix(phonePass);
        byte[] reversed = new StringBuilder(doorPass).reverse().toString().getBytes();
        System.arraycopy(reversed, 0, u.doorPass, 0, Math.min(8, reversed.length));
        if (start != null && end != null) {
            u.validStart = toSecs(start);
            u.validEnd = toSecs(end);
        }
        return u.id;
    }

    /** Adds an open-log entry (type: low nibble how it opened, high nibble 1 = a name follows, 0 = a card). */
    public synchronized void addLog(int type, Date time, String name, long card) {
        log.add(new LogEntry(type, toSecs(time), name, card));
    }

    /** false: the lock takes frames but answers none (the app's 5 s timeout path). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    // ---- state a test can read ----

    public synchronized boolean isInitialised() {
        return initialised;
    }

    public synchronized String getName() {
        return new String(lockName).trim();
    }

    public synchronized String getLockKey() {
        return lockKey;
    }

    public synchronized int getBuilding() {
        return building;
    }

    public synchronized int getFloor() {
        return floor;
    }

    public synchronized int getRoom() {
        return room;
    }

    public synchronized List<User> getUsers() {
        List<User> list = new ArrayList<User>();
        for (UserRecord r : users.values()) {
            list.add(new User(r));
        }
        return list;
    }

    /** Oldest first. */
    public synchronized List<LogEntry> getLog() {
        return new ArrayList<LogEntry>(log);
    }

    /** The lock's clock. */
    public synchronized Date getTime() {
        return new Date(System.currentTimeMillis() + clockOffsetMillis);
    }

    /** The image of the last ROM update that passed its file check, or null. */
    public synchronized byte[] getRomImage() {
        return lastRom == null ? null : lastRom.clone();
    }

    // ---- on air ----

    @Override
    public String address() {
        return mac;
    }

    @Override
    public synchronized int rssi() {
        return rssi;
    }

    @Override
    public synchronized byte[] advert() {
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[]{2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07).put(uuidLittleEndian());
        byte[] mdata = new byte[10];
        mdata[0] = 0x69;
        mdata[1] = 0x07;
        mdata[2] = (byte) deviceType();
        mdata[3] = (byte) voltage;
        mdata[5] = (byte) room;
        mdata[6] = (byte) (room >> 8);
        mdata[7] = (byte) (notOpened ? 1 : 0);
        b.put((byte) (mdata.length + 1)).put((byte) 0xFF).put(mdata);
        byte[] name = Arrays.copyOf(lockName, Math.min(lockName.length, b.remaining() - 2));
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return b.array();
    }

    @Override
    public synchronized void onDisconnected() {
        apartChecked = false;
        linkApartKey = null;
        linkAdminMd5 = null;
        loginId = -1;
    }

    @Override
    public synchronized void onWrite(byte[] frame, Replier replier) {
        if (!answering || frame.length != 20) {
            return;
        }
        if (frame[0] == (byte) 0x99) {
            if (apartChecked) {
                onRomFrame(frame, replier);
            }
            return;
        }
        if (frame[0] != (byte) 0xAA) {
            return;
        }
        byte[] f = unmask(frame, maskKey(frame));
        if (!wellFormed(f)) {
            f = unmask(frame, SecurityEncode.HomePrngDecpty(frame));
        }
        if (!wellFormed(f)) {
            Log.w(TAG, "frame dropped: " + SecurityEncode.byteToString(frame));
            return;
        }
        int cmd = f[2] & 0xFF;
        int mark = f[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 4, 18);
        byte[] reply = answer(cmd, mark, p, replier);
        if (reply != null) {
            replier.send(reply, REPLY_DELAY_MS);
        }
    }

    /** Device type in the advert: 1 lock, 9 awaiting init. */
    protected int deviceType() {
        return initialised ? 1 : 9;
    }

    /** The mask key of a frame (both ways). */
    protected byte[] maskKey(byte[] frame) {
        return SecurityEncode.PrngDecpty(frame);
    }

    private static byte[] unmask(byte[] frame, byte[] key) {
        byte[] f = frame.clone();
        f[1] ^= key[0];
        f[19] ^= key[1];
        for (int i = 2; i < 19; i++) {
            f[i] ^= key[i];
        }
        return f;
    }

    private static boolean wellFormed(byte[] f) {
        int sum = 0;
        for (int i = 2; i < 18; i++) {
            sum += f[i] & 0xFF;
        }
        return f[1] == 0x5A && f[19] == (byte) 0xA5 && f[18] == (byte) sum;
    }

    /** The reply to one request, or null for none. */
    protected byte[] answer(int cmd, int mark, byte[] p, Replier replier) {
        int rc = cmd + 0x10;
        if (cmd == 0x09 && mark == 0x63) {
            byte[] given = Arrays.copyOfRange(p, 2, 14);
            boolean ok = apartKey == null || Arrays.equals(apartKey, given);
            apartChecked = ok;
            linkApartKey = ok ? given : null;
            return frame(rc, mark, ok ? 1 : 0);
        }
        if (!apartChecked) {
            return frame(rc, 0xFF, 3);
        }
        UserRecord u;
        byte[] r = new byte[14];
        switch (cmd << 8 | mark) {
            case 0x0960: // login: [0] id (FA admin), [2..13] MD5 prefix
                byte[] md5 = Arrays.copyOfRange(p, 2, 14);
                if (p[0] == ADMIN_ID) {
                    boolean ok = adminMd5 == null || Arrays.equals(adminMd5, md5);
                    if (ok) {
                        loginId = ADMIN_ID & 0xFF;
                        linkAdminMd5 = md5;
                    }
                    return frame(rc, mark, ok ? 1 : 0);
                }
                u = users.get(p[0] & 0xFF);
                if (u == null || !Arrays.equals(u.passMd5, md5)) {
                    return frame(rc, mark, 0);
                }
                if (!isValidNow(u)) {
                    return frame(rc, 0xFF, 5);
                }
                loginId = u.id;
                return frame(rc, mark, 1);
            case 0x0301: // time set, no reply
                long secs = readLe(p, 0, 4);
                clockOffsetMillis = LOCK_EPOCH_MILLIS + secs * 1000 - System.currentTimeMillis();
                return null;
            case 0x0106:
                byte[] k = lockKey.getBytes();
                System.arraycopy(k, 0, r, 0, Math.min(12, k.length));
                return frame(rc, mark, r);
            case 0x0206:
                lockKey = new String(trimZeros(p, 0, 14)).trim();
                if (!initialised) {
                    initialised = true;
                    apartKey = linkApartKey;
                    adminMd5 = linkAdminMd5;
                }
                return frame(rc, mark, 1);
            case 0x0207:
                building = p[0];
                floor = p[1];
                room = (int) readLe(p, 2, 2);
                return frame(rc, mark, 1);
            case 0x0107:
                r[0] = (byte) building;
                r[1] = (byte) floor;
                r[2] = (byte) room;
                r[3] = (byte) (room >> 8);
                return frame(rc, mark, r);
            case 0x0202:
                lockName = trimZeros(p, 0, 14);
                return frame(rc, mark, 1);
            case 0x0510: // delete user, FB all
                if (p[0] == ALL_USERS) {
                    users.clear();
                    return frame(rc, mark, 1);
                }
                return frame(rc, mark, users.remove(p[0] & 0xFF) != null ? 1 : 0);
            case 0x0110: // find by name [1..8]
                u = findByName(trimZeros(p, 1, 8));
                return frame(rc, mark, u == null ? 0 : u.id);
            case 0x0411: // add user [1..] name
                u = newUser(trimZeros(p, 1, 13));
                return frame(rc, mark, u == null ? 0 : u.id);
            case 0x0260: // phone password [0] id, [2..13] MD5 prefix
                if (p[0] == ADMIN_ID) {
                    adminMd5 = Arrays.copyOfRange(p, 2, 14);
                    return frame(rc, mark, 1);
                }
                u = users.get(p[0] & 0xFF);
                if (u != null) {
                    u.passMd5 = Arrays.copyOfRange(p, 2, 14);
                }
                return frame(rc, mark, u != null ? 1 : 0);
            case 0x0240: // validity [0] id, [1]=80, [2..5] start, [6..9] end
                u = users.get(p[0] & 0xFF);
                if (u != null) {
                    boolean limited = p[1] == (byte) 0x80;
                    u.validStart = limited ? readLe(p, 2, 4) : -1;
                    u.validEnd = limited ? readLe(p, 6, 4) : -1;
                }
                return frame(rc, mark, u != null ? 1 : 0);
            case 0x0140:
                u = users.get(p[0] & 0xFF);
                r[0] = p[0];
                if (u != null && u.validStart >= 0) {
                    r[1] = (byte) 0x80;
                    writeLe(r, 2, u.validStart);
                    writeLe(r, 6, u.validEnd);
                }
                return frame(rc, mark, r);
            case 0x0222: // door password [0] id, [1..8] reversed
                u = users.get(p[0] & 0xFF);
                if (u != null) {
                    u.doorPass = Arrays.copyOfRange(p, 1, 9);
                }
                return frame(rc, mark, u != null ? 1 : 0);
            case 0x0122:
                u = users.get(p[0] & 0xFF);
                if (u != null && doorPassText(u.doorPass).length() > 0) {
                    r[0] = (byte) u.id;
                    System.arraycopy(u.doorPass, 0, r, 1, 8);
                }
                return frame(rc, mark, r);
            case 0x0104: // user count, first id
                r[0] = (byte) users.size();
                r[1] = (byte) (users.isEmpty() ? 0 : users.firstKey());
                return frame(rc, mark, r);
            case 0x0112: // one user: [0] id, [1..9] name, [11] cards, [13] next id
                u = users.get(p[0] & 0xFF);
                if (u == null) {
                    return frame(rc, 0xFF, 2);
                }
                r[0] = (byte) u.id;
                System.arraycopy(u.name, 0, r, 1, Math.min(9, u.name.length));
                r[11] = (byte) u.cards.size();
                Integer next = users.higherKey(u.id);
                r[13] = (byte) (next == null ? 0 : next);
                return frame(rc, mark, r);
            case 0x0101:
                writeLe(r, 0, nowSecs());
                return frame(rc, mark, r);
            case 0x0103:
                return frame(rc, mark, voltage);
            case 0x0151:
                byte[] v = romVersion.getBytes(Charset.forName("UTF-8"));
                System.arraycopy(v, 0, r, 0, Math.min(12, v.length));
                return frame(rc, mark, r);
            case 0x0600: // open, [1..8] optional name
                String who = new String(trimZeros(p, 1, 8), GB2312).trim();
                if (loginId > 0 && loginId != (ADMIN_ID & 0xFF)) {
                    u = users.get(loginId);
                    if (u == null || !isValidNow(u)) {
                        return frame(rc, 0xFF, 5);
                    }
                    if (who.isEmpty()) {
                        who = new String(u.name, GB2312).trim();
                    }
                }
                if (who.isEmpty()) {
                    who = "管理员";
                }
                log.add(new LogEntry(0x11, nowSecs(), who, 0));
                notOpened = false;
                return frame(rc, mark, 1);
            case 0x0130: // log entry by index, 1 = newest
                int index = (int) readLe(p, 0, 2);
                if (index >= 1 && index <= log.size()) {
                    LogEntry e = log.get(log.size() - index);
                    r[0] = (byte) e.type;
                    writeLe(r, 1, e.secs());
                    if ((e.type >> 4) == 1) {
                        byte[] n = e.name.getBytes(GB2312);
                        System.arraycopy(n, 0, r, 5, Math.min(9, n.length));
                    } else {
                        writeLe(r, 5, e.card);
                    }
                }
                return frame(rc, mark, r);
            case 0x0420: // card add: prompt, then the card read
                addCard(p[0], replier);
                return null;
            case 0x0520:
                if (p[0] == ADMIN_ID) {
                    adminCards.clear();
                    return frame(rc, mark, 1);
                }
                u = users.get(p[0] & 0xFF);
                if (u != null) {
                    u.cards.clear();
                }
                return frame(rc, mark, u != null ? 1 : 0);
            case 0x81F0: // ROM update start
                romImage = new byte[0];
                romSize = 0;
                return frame(0x91, mark, 1);
            default:
                return frame(rc, 0xFF, 1);
        }
    }

    private void addCard(byte id, Replier replier) {
        List<Long> cards = null;
        if (id == ADMIN_ID) {
            cards = adminCards;
        } else if (users.containsKey(id & 0xFF)) {
            cards = users.get(id & 0xFF).cards;
        }
        if (cards == null) {
            replier.send(frame(0x03, 0x50, 9), REPLY_DELAY_MS);
            return;
        }
        replier.send(frame(0x14, 0x50, 6), REPLY_DELAY_MS);
        // No card is read here. Each add takes the next number from a counter seeded from the
        // MAC's hash, so a test gets distinct numbers that repeat from run to run, whereas a real
        // lock's reader reports the number of the card that is actually held to it.
        cards.add(nextCard++);
        replier.send(frame(0x03, 0x50, 8), CARD_DELAY_MS);
    }

    /** 0x99 frames: block data (address >= 1) or commands (address 0). */
    private void onRomFrame(byte[] f, Replier replier) {
        if (romImage == null) {
            return;
        }
        int addr = (int) readLe(f, 1, 2);
        if (addr > 0) {
            int off = (addr - 1) * 16;
            if (romImage.length < off + 16) {
                romImage = Arrays.copyOf(romImage, off + 16);
            }
            System.arraycopy(f, 3, romImage, off, 16);
            return;
        }
        int cmd = f[3] & 0xFF;
        int mark = f[4] & 0xFF;
        boolean ok;
        if (cmd == 0x81 && mark == 0xF0) {
            romSize = (int) readLe(f, 5, 4);
            ok = true;
        } else if (cmd == 0x82 && mark == 0xF2) {
            int start = (int) readLe(f, 5, 2);
            int end = (int) readLe(f, 7, 2);
            ok = start >= 1 && end * 16 <= romImage.length
                    && sum(romImage, (start - 1) * 16, end * 16) == readLe(f, 9, 4);
        } else if (cmd == 0x82 && mark == 0xF1) {
            ok = romImage.length >= romSize && sum(romImage, 0, romSize) == readLe(f, 5, 4);
            if (ok) {
                lastRom = Arrays.copyOf(romImage, romSize);
            }
        } else {
            return;
        }
        byte[] r = new byte[20];
        r[0] = (byte) 0x99;
        r[3] = (byte) (cmd + 0x10);
        r[4] = (byte) mark;
        r[5] = (byte) (ok ? 1 : 0);
        int s = 0;
        for (int i = 1; i < 19; i++) {
            s += r[i] & 0xFF;
        }
        r[19] = (byte) s;
        replier.send(r, REPLY_DELAY_MS);
    }

    // ---- helpers ----

    private UserRecord newUser(byte[] name) {
        for (int id = 1; id <= MAX_USERS; id++) {
            if (!users.containsKey(id)) {
                UserRecord u = new UserRecord();
                u.id = id;
                u.name = Arrays.copyOf(name, Math.min(9, name.length));
                users.put(id, u);
                return u;
            }
        }
        return null;
    }

    /** The app sends at most 8 name bytes: a kept name matches on its first 8. */
    private UserRecord findByName(byte[] name) {
        for (UserRecord u : users.values()) {
            if (name.length > 0 && Arrays.equals(name, Arrays.copyOf(u.name, Math.min(8, u.name.length)))) {
                return u;
            }
        }
        return null;
    }

    private boolean isValidNow(UserRecord u) {
        long now = nowSecs();
        return u.validStart < 0 || (now >= u.validStart && now <= u.validEnd);
    }

    private long nowSecs() {
        return toSecs(new Date(System.currentTimeMillis() + clockOffsetMillis));
    }

    private static long toSecs(Date d) {
        return Math.max(0, (d.getTime() - LOCK_EPOCH_MILLIS) / 1000);
    }

    private static Date toDate(long secs) {
        return new Date(LOCK_EPOCH_MILLIS + secs * 1000);
    }

    private static String doorPassText(byte[] reversed) {
        return new StringBuilder(new String(trimZeros(reversed, 0, reversed.length))).reverse().toString();
    }

    private static byte[] md5Prefix(String pass) {
        try {
            return Arrays.copyOf(SecurityEncode.GetMD5CodeForByte(pass), 12);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] uuidLittleEndian() {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(GlobalBle.RX_SERVICE_UUID.getMostSignificantBits());
        b.putLong(GlobalBle.RX_SERVICE_UUID.getLeastSignificantBits());
        byte[] be = b.array();
        byte[] le = new byte[16];
        for (int i = 0; i < 16; i++) {
            le[i] = be[15 - i];
        }
        return le;
    }

    /** A reply frame, checksummed and masked as the lock sends it. */
    protected byte[] frame(int cmd, int mark, byte[] payload) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xAA;
        f[1] = 0x5A;
        f[2] = (byte) cmd;
        f[3] = (byte) mark;
        System.arraycopy(payload, 0, f, 4, Math.min(14, payload.length));
        int sum = 0;
        for (int i = 2; i < 18; i++) {
            sum += f[i] & 0xFF;
        }
        f[18] = (byte) sum;
        f[19] = (byte) 0xA5;
        byte[] key = maskKey(f);
        f[1] ^= key[0];
        f[19] ^= key[1];
        for (int i = 2; i < 19; i++) {
            f[i] ^= key[i];
        }
        return f;
    }

    protected byte[] frame(int cmd, int mark, int first) {
        return frame(cmd, mark, new byte[]{(byte) first});
    }

    private static byte[] pad(byte[] b, int len) {
        return Arrays.copyOf(b, len);
    }

    /** Bytes [from, from+len) up to the first zero. */
    protected static byte[] trimZeros(byte[] b, int from, int len) {
        int end = from;
        while (end < from + len && end < b.length && b[end] != 0) {
            end++;
        }
        return Arrays.copyOfRange(b, from, end);
    }

    protected static long readLe(byte[] b, int from, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = v << 8 | (b[from + i] & 0xFF);
        }
        return v;
    }

    private static void writeLe(byte[] b, int from, long v) {
        for (int i = 0; i < 4; i++) {
            b[from + i] = (byte) (v >> (8 * i));
        }
    }

    private static long sum(byte[] b, int from, int to) {
        long s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s & 0xFFFFFFFFL;
    }
}
