/*
 * Holds one key for an e-closet lock. The lock code and rule code are alternatives, and the start
 * and end times bound its validity; every field is set once in the constructor and never changed.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.util.Date;

/**
 * One key given to an e-closet lock (BleEleCloset.ElePutKey): a lock code, or when that is 0 a
 * 6-byte rule code, valid from timestart to timeend.
 */
public class EleLockkey {

    private int lockcode;
    private byte[] rulecode;
    private Date timestart;
    private Date timeend;

    public EleLockkey(int lockcode, byte[] rulecode, Date timestart, Date timeend) {
        this.lockcode = lockcode;
        // The array passed in is stored as it is, so changes the caller makes to it later show up
        // through getRulecode.
        this.rulecode = rulecode;
        this.timestart = timestart;
        this.timeend = timeend;
    }

    public int getLockcode() {
        return lockcode;
    }

    public byte[] getRulecode() {
        return rulecode;
    }

    public Date getTimestart() {
        return timestart;
    }

    public Date getTimeend() {
        return timeend;
    }
}
