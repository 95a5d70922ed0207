/*
 * Holds one residential-community record as parsed by Gson from the service's JSON. Each
 * @SerializedName gives the JSON key a field is filled from, so the Java name can differ from the
 * key. It implements Serializable so the whole object can travel in a Bundle or Intent extra. The
 * getters and setters only read and write references; nothing is trimmed or validated. Keys absent
 * from the JSON leave strings null and loginuserid at 0.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataApart implements Serializable {
    public String getApartremark() {
		return apartremark;
	}

	public void setApartremark(String apartremark) {
		this.apartremark = apartremark;
	}

	/**
     * 小区信息
     */
	@SerializedName("ApartId")
	private String  apartid;
	
	@SerializedName("ApartLogin")
	private String  apartlogin;
	
	@SerializedName("ApartPass")
	private String  apartpass;	
	
	@SerializedName("ApartName")
	private String  apartname;
	
	@SerializedName("ApartContent")
	private String  apartcontent;
	
	@SerializedName("ApartKey")
	private String  apartkey;
	
	@SerializedName("Apartsms")
	private String  apartsms;
	
	/**
	 * The JSON key is ApartRom while the accessors use apartromver; the annotation, not the field
	 * name, controls parsing.
	 */
	@SerializedName("ApartRom")
	private String  apartromver;
	
	@SerializedName("ApartRemark")
	private String  apartremark;	
		
	@SerializedName("LoginType")
	private String logintype;
	/**
	 * A primitive long: a missing key leaves 0, and a JSON value Gson cannot read as a number
	 * makes the whole parse fail.
	 */
	@SerializedName("LoginUserid")
	private long loginuserid;
	public String getApartid() {
		return apartid;
	}
	public void setApartid(String apartid) {
		this.apartid = apartid;
	}
	public String getApartname() {
		return apartname;
	}
	public void setApartname(String apartname) {
		this.apartname = apartname;
	}
	public String getApartkey() {
		return apartkey;
	}
	public void setApartkey(String apartkey) {
		this.apartkey = apartkey;
	}
	public String getApartcontent() {
		return apartcontent;
	}
	public void setApartcontent(String apartcontent) {
		this.apartcontent = apartcontent;
	}
	public String getApartlogin() {
		return apartlogin;
	}
	public void setApartlogin(String apartlogin) {
		this.apartlogin = apartlogin;
	}
	public String getApartpass() {
		return apartpass;
	}
	public void setApartpass(String apartpass) {
		this.apartpass = apartpass;
	}
	public String getApartromver() {
		return apartromver;
	}
	public void setApartromver(String apartromver) {
		this.apartromver = apartromver;
	}
	public long getLoginuserid() {
		return loginuserid;
	}
	public void setLoginuserid(long loginuserid) {
		this.loginuserid = loginuserid;
	}
	public String getApartsms() {
		return apartsms;
	}
	public void setApartsms(String apartsms) {
		this.apartsms = apartsms;
	}
	public String getLogintype() {
		return logintype;
	}
	public void setLogintype(String logintype) {
		this.logintype = logintype;
	}

	
}
