/*
 * Holds one LannomexWifiBoxProtocol frame together with the flags, parameter buffers, names and
 * result slot that travel with it. The class has no logic beyond getters and setters, so the code
 * that reads or fills these fields decides what they mean and in what order they are used.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

public class BoxSendFrame {
    /**
     * Stays null until setProtocoldata is called, so readers must handle a frame that has no
     * protocol attached.
     */
    private LannomexWifiBoxProtocol protocoldata=null;
    private boolean isresult=false;
    private boolean iswaitparm=false;
    /**
     * The byte arrays, endreturn and returntype start as null, unlike the two name strings which
     * start empty. readparmpos and commandreturn start at 0.
     */
    private byte[] readparm;
    private int readparmpos;
    private String readparmname="";
    private String writeparmname="";
    private byte[] writeparm;
    private byte commandreturn;
    private boolean isend=false;
    private Object endreturn;
    private String returntype;

    public LannomexWifiBoxProtocol getProtocoldata() {
        return protocoldata;
    }

    public void setProtocoldata(LannomexWifiBoxProtocol protocoldata) {
        this.protocoldata = protocoldata;
    }

    public boolean isresult() {
        return isresult;
    }

    public void setIsresult(boolean isresult) {
        this.isresult = isresult;
    }

    public boolean iswaitparm() {
        return iswaitparm;
    }

    public void setIswaitparm(boolean iswaitparm) {
        this.iswaitparm = iswaitparm;
    }

    public byte[] getReadparm() {
        return readparm;
    }

    /**
     * Stores the caller's array reference rather than a copy, so later writes to that array show
     * through getReadparm. setWriteparm behaves the same way.
     */
    public void setReadparm(byte[] readparm) {
        this.readparm = readparm;
    }

    public int getReadparmpos() {
        return readparmpos;
    }

    public void setReadparmpos(int readparmpos) {
        this.readparmpos = readparmpos;
    }

    public String getReadparmname() {
        return readparmname;
    }

    public void setReadparmname(String readparmname) {
        this.readparmname = readparmname;
    }

    public String getWriteparmname() {
        return writeparmname;
    }

    public void setWriteparmname(String writeparmname) {
        this.writeparmname = writeparmname;
    }

    public byte[] getWriteparm() {
        return writeparm;
    }

    public void setWriteparm(byte[] writeparm) {
        this.writeparm = writeparm;
    }

    public byte getCommandreturn() {
        return commandreturn;
    }

    public void setCommandreturn(byte commandreturn) {
        this.commandreturn = commandreturn;
    }

    public boolean isend() {
        return isend;
    }

    public void setIsend(boolean isend) {
        this.isend = isend;
    }

    public Object getEndreturn() {
        return endreturn;
    }

    public void setEndreturn(Object endreturn) {
        this.endreturn = endreturn;
    }

    public String getReturntype() {
        return returntype;
    }

    public void setReturntype(String returntype) {
        this.returntype = returntype;
    }
}
