/*
 * Pairs a LannomexProtocol with an int waitSecond, a waitParm flag, a parameter name and a start
 * position. All are plain fields with getters and setters and no validation, so negative values
 * are accepted.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

public class SendQueueItem {
    /**
     * Starts null, while the other fields start at 0, false or an empty string, so an item built
     * without setters carries no protocol.
     */
    private LannomexProtocol protocol;
    private int waitSecond=0;
    private boolean waitParm=false;
    private String parmName="";
    private int startPos=0;

    public LannomexProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(LannomexProtocol protocol) {
        this.protocol = protocol;
    }

    public int getWaitSecond() {
        return waitSecond;
    }

    public void setWaitSecond(int waitSecond) {
        this.waitSecond = waitSecond;
    }

    public boolean isWaitParm() {
        return waitParm;
    }

    public void setWaitParm(boolean waitParm) {
        this.waitParm = waitParm;
    }

    public String getParmName() {
        return parmName;
    }

    public void setParmName(String parmName) {
        this.parmName = parmName;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }
}
