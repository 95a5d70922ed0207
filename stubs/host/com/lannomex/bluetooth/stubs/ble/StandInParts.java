/*
 * Parts shared by the stand-ins for the BLE IoT lock, the e-closet, the card machine and the
 * Wi-Fi box (devices): their advertisement and the ROM update receiver of BaseData/
 * RomProtocolOperate's 0x99 frames. Not a device itself.
 */
package com.lannomex.bluetooth.stubs.ble;

import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class StandInParts {

    private StandInParts() {
    }

    /**
     * Scan record: flags 02 01 06, the service UUID (11 07 + 16 bytes little-endian), manufacturer
     * data FF 69 07 type volt 0 lockId(LE2) 0 0 0 (10 bytes, as the patrol screen reads 2..9), the
     * name (0x09).
     */
    static byte[] advert(int type, int voltage, int lockId, String name) {
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[]{2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07);
        ByteBuffer u = ByteBuffer.allocate(16);
        u.putLong(GlobalBle.RX_SERVICE_UUID.getMostSignificantBits());
        u.putLong(GlobalBle.RX_SERVICE_UUID.getLeastSignificantBits());
        for (int i = 15; i >= 0; i--) {
            b.put(u.array()[i]);
        }
        byte[] mdata = new byte[10];
        mdata[0] = 0x69;
        mdata[1] = 0x07;
        mdata[2] = (byte) type;
        mdata[3] = (byte) voltage;
        mdata[5] = (byte) lockId;
        mdata[6] = (byte) (lockId >> 8);
        b.put((byte) (mdata.length + 1)).put((byte) 0xFF).put(mdata);
        byte[] n = name.getBytes();
        n = Arrays.copyOf(n, Math.min(n.length, b.remaining() - 2));
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        return b.array();
    }

    static long readLe(byte[] b, int from, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = v << 8 | (b[from + i] & 0xFF);
        }
        return v;
    }

    static void writeLe(byte[] b, int from, int len, long v) {
        for (int i = 0; i < len; i++) {
            b[from + i] = (byte) (v >> (8 * i));
        }
    }

    static long sum(byte[] b, int from, int to) {
        long s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s & 0xFFFFFFFFL;
    }

    /**
     * Takes the 20-byte 0x99 frames: [1..2] block address (LE, 1-based 16-byte blocks, 0 for a
     * command), [3] cmd, [4] mark, [5..] data, [19] sum of [1..18]. Commands: 81/F0 size(LE4)
     * starts, 82/F2 start(LE2) end(LE2) sum(LE4) checks a section, 82/F1 sum(LE4) checks the file.
     * Each command is answered 99 00 00 (cmd+0x10) mark ok.
     */
    static final class RomReceiver {
        private byte[] image = new byte[0];
        private int size;
        private byte[] last;

        /** The reply to a 0x99 frame, or null (block data). */
        synchronized byte[] onFrame(byte[] f) {
            if (f.length != 20 || f[0] != (byte) 0x99) {
                return null;
            }
            int addr = (int) readLe(f, 1, 2);
            if (addr > 0) {
                int off = (addr - 1) * 16;
                if (image.length < off + 16) {
                    image = Arrays.copyOf(image, off + 16);
                }
                System.arraycopy(f, 3, image, off, 16);
                return null;
            }
            int cmd = f[3] & 0xFF;
            int mark = f[4] & 0xFF;
            boolean ok;
            if (cmd == 0x81 && mark == 0xF0) {
                size = (int) readLe(f, 5, 4);
                image = new byte[0];
                ok = true;
            } else if (cmd == 0x82 && mark == 0xF2) {
                int start = (int) readLe(f, 5, 2);
                int end = (int) readLe(f, 7, 2);
                ok = start >= 1 && end * 16 <= image.length
                        && sum(image, (start - 1) * 16, end * 16) == readLe(f, 9, 4);
            } else if (cmd == 0x82 && mark == 0xF1) {
                ok = image.length >= size && sum(image, 0, size) == readLe(f, 5, 4);
                if (ok) {
                    last = Arrays.copyOf(image, size);
                }
            } else {
                return null;
            }
            byte[] r = new byte[20];
            r[0] = (byte) 0x99;
            r[3] = (byte) (cmd + 0x10);
            r[4] = (byte) mark;
            r[5] = (byte) (ok ? 1 : 0);
            r[19] = (byte) sum(r, 1, 19);
            return r;
        }

        /** The image of the last update that passed its file check, or null. */
        synchronized byte[] lastImage() {
            return last == null ? null : last.clone();
        }
    }
}
