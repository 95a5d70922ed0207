/*
 * Holds one LannomexProtocol frame and the bookkeeping that travels with it, the element type that
 * MyQueue stores. It has only getters and setters, so the code that reads these fields gives them
 * their meaning.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

/**
 * Has the same fields as BoxSendFrame but carries an LannomexProtocol, and adds iswaitrecv.
 */
public class SendFrame {
    /**
     * Null until setProtocoldata is called, so readers must handle a frame that has no protocol.
     */
    private LannomexProtocol protocoldata=null;
    private boolean isresult=false;
    private boolean iswaitparm=false;
    /**
     * The arrays, endreturn and returntype start as null while the two name strings start empty,
     * so the null checks needed differ by field.
     */
    private byte[] readparm;
    /**
     * Defaults to 0, which cannot be told apart from an explicitly set position 0.
     */
    private int readparmpos;
    private String readparmname="";
    private String writeparmname="";
    private byte[] writeparm;
    private byte commandreturn;
    private boolean isend=false;
    private Object endreturn;
    private String returntype;
    /**
     * This is the only flag that starts true; isresult, iswaitparm and isend all start false. A
     * frame built without setters therefore reports iswaitrecv() as true.
     */
    private boolean iswaitrecv=true;

    public boolean iswaitrecv() {
        return iswaitrecv;
    }

    public void setIswaitrecv(boolean iswaitrecv) {
        this.iswaitrecv = iswaitrecv;
    }

    public LannomexProtocol getProtocoldata() {
        return protocoldata;
    }

    public void setProtocoldata(LannomexProtocol protocoldata) {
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
     * Keeps the caller's array reference rather than a copy, as setWriteparm does, so later
     * changes to that array are visible here.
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
