/*
 * Holds one lock user's byte ID, name, two password strings, an int card value and an optional
 * start and end validity date, and passes it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order. Clone makes a
 * field-by-field copy, and equals compares only usernames.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class LockUser implements Parcelable
{
    private byte userid=0;//用户ID 

    private String username="";//用户名称 

    private String userpass="";//用户手机密码 
    
    private String openpass="";//用户开门密码 
   
    private int cardconst=0;//用户卡密码
    
    private Date limitedstart;//开启时间
    
    private Date limitedend;
    /**
     * The copy shares the same Date objects with the source, so calling setTime on one changes
     * both. Passing null throws a NullPointerException.
     */
    public static LockUser Clone(LockUser user)
    {
    	LockUser tempuser=new LockUser();
    	tempuser.userid=user.userid;
    	tempuser.username=user.username;
        tempuser.userpass=user.userpass;
        tempuser.openpass=user.openpass;
        tempuser.limitedstart=user.limitedstart;
        tempuser.cardconst=user.cardconst;
        tempuser.limitedend=user.limitedend;
        return tempuser;
    }
    public Date getLimitedend() {
		return limitedend;
	}
	public void setLimitedend(Date limitedend) {
		this.limitedend = limitedend;
	}
	public byte getUserid() {
		return userid;
	}
	public void setUserid(byte userid) {
		this.userid = userid;
	}

	public void setCardconst(int cardconst) {
		this.cardconst = cardconst;
	}
	public LockUser()
    {
        this.userid = 0;
        this.username = "";
        this.userpass = "";
        this.openpass = "";
        this.cardconst = 0;
        this.limitedstart = null;
        this.limitedend=null;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them: byte, three strings, int, two
     * serializable Dates. Changing either side alone corrupts every field after the change. Either
     * Date may come back null.
     */
    public LockUser(Parcel in)
    {
        this.userid = in.readByte(); 
        this.username = in.readString(); 
        this.userpass = in.readString(); 
        this.openpass = in.readString(); 
        this.cardconst = in.readInt();
        this.limitedstart = (Date) in.readSerializable(); 
        this.limitedend = (Date)in.readSerializable();
    }
    /**
     * userid is set to 0 and cardconst keeps its field default of 0, so callers set both
     * afterwards if needed.
     */
    public LockUser(String username, String userpass, String openpass, Date limitedstart, Date limitedend)
    {
        this.userid = 0;
        this.username = username;
        this.userpass = userpass;
        this.openpass = openpass;
        this.limitedstart = limitedstart;
        this.limitedend = limitedend;
    }
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserpass() {
		return userpass;
	}
	public void setUserpass(String userpass) {
		this.userpass = userpass;
	}
	public String getOpenpass() {
		return openpass;
	}
	public void setOpenpass(String openpass) {
		this.openpass = openpass;
	}
	public int getCardconst() {
		return cardconst;
	}
	public Date getLimitedstart() {
		return limitedstart;
	}
	public void setLimitedstart(Date limitedstart) {
		this.limitedstart = limitedstart;
	}
    
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Field order here must match the Parcel constructor. writeSerializable also accepts null
	 * Dates.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte(this.userid); 
		out.writeString(this.username); 
		out.writeString(this.userpass); 
        out.writeString(this.openpass); 
        out.writeInt(this.cardconst);
        out.writeSerializable(this.limitedstart); 
        out.writeSerializable(this.limitedend);
	}
	
	/**
	 * Android uses this CREATOR to rebuild LockUser objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<LockUser> CREATOR = new Parcelable.Creator<LockUser>() 
    {  
        public LockUser[] newArray(int size) 
        {  
            return new LockUser[size];  
        } 
        public LockUser createFromParcel(Parcel in) 
        {  
            return new LockUser(in);  
        }  
    }; 

    /**
     * Two LockUser objects with the same username are equal whatever their other fields. A
     * LockUser whose username is null throws a NullPointerException here. Objects of other types
     * fall back to identity comparison.
     */
    @Override 
	public boolean equals(Object o) 
    {
        if (o instanceof LockUser)
        { 
            LockUser that = (LockUser) o; 
            return ( this.username.equals(that.username)); 
        } 
        return super.equals(o);  
    }
}
