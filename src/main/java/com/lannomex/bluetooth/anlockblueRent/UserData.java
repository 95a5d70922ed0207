/*
 * Serializable record for one lock user: an id, a name, card and finger byte values, lock and
 * limited flags, and a verify number, each with a getter and setter. The Byte and Boolean fields
 * are boxed and start at zero or false, but their setters accept null.
 */
package com.lannomex.bluetooth.anlockblueRent;

import java.io.Serializable;

public class UserData implements Serializable {

    private Boolean limited=false;
    private Byte userid=0x00;
    private String username="";
    private Byte cardnum=0x00;
    private Byte fingernum=0x00;
    private Boolean userlock=false;

    private byte verifyno=0;


    public UserData(){

    }

    public Byte getUserid() {
        return userid;
    }

    public void setUserid(Byte userid) {
        this.userid = userid;
    }

    public String getUsername() {
        // A blank or whitespace-only name is returned as a fixed placeholder text instead of the
        // stored value; a null name throws here.
        if(username.trim().equals("")) return "空";
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Byte getCardnum() {
        return cardnum;
    }

    public void setCardnum(Byte cardnum) {
        this.cardnum = cardnum;
    }

    public Byte getFingernum() {
        return fingernum;
    }

    public void setFingernum(Byte fingernum) {
        this.fingernum = fingernum;
    }


    public Boolean getUserlock() {
        return userlock;
    }

    public void setUserlock(Boolean lock) {
        userlock = lock;
    }

    public Boolean getLimited() {
        return limited;
    }

    /**
     * Takes a primitive boolean, so unlike setUserlock this flag cannot be set to null.
     */
    public void setLimited(boolean value) {
        this.limited = value;
    }

    public void setVerifyno(byte value) {
        this.verifyno=value;
    }

    public byte getVerifyno() {
        return verifyno;
    }
}
