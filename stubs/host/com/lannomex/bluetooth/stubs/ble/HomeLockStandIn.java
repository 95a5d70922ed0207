/*
 * Stand-in for the BLE home lock and the BLE lamp (devices) that HomeBleLock/BleHomeDevice drives.
 * The home lock keeps the rent lock's state and frames (it extends RentLockStandIn) and differs
 * where the home frames differ: frames masked with SecurityEncode.HomePrngEncpty/HomePrngDecpty,
 * no apartment check (the admin logs in with the password alone), ten password groups, six limit
 * groups, fingerprints, the broadcast type and factory init. HomeLockStandIn.lamp(...) is the lamp.
 * Put it on air with StandInRadio.add(lock).
 */
package com.lannomex.bluetooth.stubs.ble;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Home-lock wire rules beyond the rent lock's (BleHomeDevice.ProcessReceiveData is the reader):
 * before a login (09/60) only the name search (01/10) is answered, anything else gets FF 03.
 * Password group i (0..9): 02/(22+i) [0..7] the password reversed, 01/(22+i) reads it back.
 * Limit group n (0..5): 02/(40+n) [0]=user [1]=week (80: [2..5]/[6..9] start/end, else six
 * hour/minute pairs), 01/(40+n) reads it back ([0]=0 when empty); an 80 group is also that user's
 * validity. User record 01/12 has the fingerprint count in [10]. Fingerprint add 04/21 [0]=user:
 * 14/50 [0]=1 place, then 03/50 [0]=2 lift, 3 place again, 4 added (9 no such user); 05/21 clears.
 * 05/30 factory init clears users, groups, cards, fingerprints and log. Broadcast type 01/0D,
 * 02/0D [0].
 * <p>
 * The lamp (device type 6): 01/64 / 02/64 its 7-byte device id; 01/65 [0..6]=device id gives its
 * 8-byte key; login 09/65 [0..7]=key, then 09/66 (any 8 bytes) answers [0]=1 [1]=timer set;
 * then 01/31 / 02/31 [0]=1 [1]=on/off, 01/40 / 02/40 the timer [0]=1 [1]=state [2..5] time (LE)
 * [6] type; 0C/00 is not answered.
 */
public class HomeLockStandIn extends RentLockStandIn {

    public static final long FINGER_DELAY_MS = 600;

    private final boolean lamp;
    private final byte[][] passGroups = new byte[10][8];
    private final byte[][] limitGroups = new byte[6][14];
    private final Map<Integer, Integer> fingers = new HashMap<Integer, Integer>();
    private byte broadType;

    private byte[] deviceId;
    private byte[] lampKey;
    private boolean lampKeyShown;
    private boolean lampLogined;
    private byte lampOn;
    private byte[] lampTimer = new byte[7];

    /** A home lock whose admin logs in with adminPass. */
    public HomeLockStandIn(String mac, String name, String adminPass) {
        super(mac, name, "", adminPass);
        lamp = false;
    }

    private HomeLockStandIn(String mac, byte[] deviceId) {
        super(mac, "lamp", "", "");
        lamp = true;
        this.deviceId = Arrays.copyOf(deviceId, 7);
        lampKey = Arrays.copyOf(SecurityEncode.byteToString(deviceId).getBytes(), 8);
    }

    /** A lamp with its 7-byte device id. */
    public static HomeLockStandIn lamp(String mac, byte[] deviceId) {
        return new HomeLockStandIn(mac, deviceId);
    }

    // ---- state a test can read ----

    public synchronized int getFingers(int userId) {
        Integer n = fingers.get(userId);
        return n == null ? 0 : n;
    }

    public synchronized int getBroadType() {
        return broadType;
    }

    public synchronized boolean isLampOn() {
        return lampOn != 0;
    }

    // ---- the home frames ----

    @Override
    protected int deviceType() {
        return lamp ? 6 : super.deviceType();
    }

    @Override
    protected byte[] maskKey(byte[] frame) {
        return SecurityEncode.HomePrngDecpty(frame);
    }

    @Override
    public synchronized void onDisconnected() {
        super.onDisconnected();
        lampKeyShown = false;
        lampLogined = false;
    }

    @Override
    protected byte[] answer(int cmd, int mark, byte[] p, Replier replier) {
        int op = cmd << 8 | mark;
        int rc = cmd + 0x10;
        if (lamp) {
            return lampAnswer(op, rc, mark, p);
        }
        apartChecked = true;    // a home lock has no apartment
        if (loginId < 0 && op != 0x0960 && op != 0x0110) {
            return frame(rc, 0xFF, 3);
        }
        UserRecord u = users.get(p[0] & 0xFF);
        byte[] r = new byte[14];
        if (mark >= 0x22 && mark <= 0x2B && (cmd == 0x01 || cmd == 0x02)) {
            byte[] group = passGroups[mark - 0x22];
            if (cmd == 0x02) {
                System.arraycopy(p, 0, group, 0, 8);
                return frame(rc, mark, 1);
            }
            return frame(rc, mark, group);
        }
        if (mark >= 0x40 && mark <= 0x45 && (cmd == 0x01 || cmd == 0x02)) {
            byte[] group = limitGroups[mark - 0x40];
            if (cmd == 0x01) {
                return frame(rc, mark, group);
            }
            if (u == null) {
                return frame(rc, mark, 0);
            }
            System.arraycopy(p, 0, group, 0, 14);
            if (p[1] == (byte) 0x80) {
                u.validStart = readLe(p, 2, 4);
                u.validEnd = readLe(p, 6, 4);
            }
            return frame(rc, mark, 1);
        }
        switch (op) {
            case 0x0112: // one user, with the fingerprint count in [10]
                if (u == null) {
                    return frame(rc, 0xFF, 2);
                }
                r[0] = (byte) u.id;
                System.arraycopy(u.name, 0, r, 1, Math.min(9, u.name.length));
                r[10] = (byte) getFingers(u.id);
                r[11] = (byte) u.cards.size();
                Integer next = users.higherKey(u.id);
                r[13] = (byte) (next == null ? 0 : next);
                return frame(rc, mark, r);
            case 0x0510: // delete user: its fingerprints and limit groups go with it
                for (byte[] group : limitGroups) {
                    if (group[0] == p[0] || p[0] == (byte) 0xFB) {
                        Arrays.fill(group, (byte) 0);
                    }
                }
                if (p[0] == (byte) 0xFB) {
                    fingers.clear();
                } else {
                    fingers.remove(p[0] & 0xFF);
                }
                return super.answer(cmd, mark, p, replier);
            case 0x0421: // fingerprint add
                if (u == null) {
                    replier.send(frame(0x03, 0x50, 9), REPLY_DELAY_MS);
                    return null;
                }
                // No finger is read here: the place, lift, place-again and added replies are all
                // queued at once at fixed delays, and the count rises as soon as the request
                // arrives, whereas a real reader waits for each touch on its sensor.
                replier.send(frame(0x14, 0x50, 1), REPLY_DELAY_MS);
                replier.send(frame(0x03, 0x50, 2), FINGER_DELAY_MS);
                replier.send(frame(0x03, 0x50, 3), 2 * FINGER_DELAY_MS);
                fingers.put(u.id, getFingers(u.id) + 1);
                replier.send(frame(0x03, 0x50, 4), 3 * FINGER_DELAY_MS);
                return null;
            case 0x0521:
                if (u != null) {
                    fingers.remove(u.id);
                }
                return frame(rc, mark, u != null ? 1 : 0);
            case 0x0530: // factory init
                users.clear();
                fingers.clear();
                adminCards.clear();
                log.clear();
                for (byte[] group : passGroups) {
                    Arrays.fill(group, (byte) 0);
                }
                for (byte[] group : limitGroups) {
                    Arrays.fill(group, (byte) 0);
                }
                broadType = 0;
                return frame(rc, mark, 1);
            case 0x010D:
                return frame(rc, mark, broadType);
            case 0x020D:
                broadType = p[0];
                return frame(rc, mark, 1);
            default:
                return super.answer(cmd, mark, p, replier);
        }
    }

    private byte[] lampAnswer(int op, int rc, int mark, byte[] p) {
        switch (op) {
            case 0x0164:
                return frame(rc, mark, deviceId);
            case 0x0264:
                deviceId = Arrays.copyOf(p, 7);
                return frame(rc, mark, 1);
            case 0x0165:
                lampKeyShown = Arrays.equals(deviceId, Arrays.copyOf(p, 7));
                return lampKeyShown ? frame(rc, mark, lampKey) : frame(rc, 0xFF, 2);
            case 0x0965:
                lampLogined = false;
                lampKeyShown = lampKeyShown && Arrays.equals(lampKey, Arrays.copyOf(p, 8));
                return frame(rc, mark, lampKeyShown ? 1 : 0);
            case 0x0966:
                lampLogined = lampKeyShown;
                return frame(rc, mark, new byte[]{(byte) (lampLogined ? 1 : 0), lampTimer[1]});
        }
        if (!lampLogined) {
            return frame(rc, 0xFF, 3);
        }
        switch (op) {
            case 0x0131:
                return frame(rc, mark, new byte[]{p[0], lampOn});
            case 0x0231:
                lampOn = p[1];
                return frame(rc, mark, 1);
            case 0x0140:
                return frame(rc, mark, lampTimer);
            case 0x0240:
                lampTimer = Arrays.copyOf(p, 7);
                return frame(rc, mark, 1);
            case 0x0C00:
                return null;
            default:
                return frame(rc, 0xFF, 1);
        }
    }
}
