/*
 * Holds one house or room record as parsed by Gson, with each @SerializedName giving the JSON key
 * a field is filled from. It is Serializable, so it can be passed in a Bundle or Intent along with
 * its attached DataApart. The numeric fields are primitives, so missing keys leave them at 0
 * rather than null, while the strings stay null. The accessors copy values in and out unchanged.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataHouse implements Serializable {
     // 房产信息
	@SerializedName("HouseId")
	private String  houseid;
	@SerializedName("HouseNo")
	private String  houseno;
	@SerializedName("HouseInfo")
	private String  houseinfo;
	@SerializedName("HouseType")
	private String  housetype;
	@SerializedName("Lockkey")
	private String  lockkey;
	/**
	 * The JSON key Rent fills housestate, which is exposed as get/setHousestate rather than under
	 * a rent name.
	 */
	@SerializedName("Rent")
	private String  housestate;
	@SerializedName("HouseRemark")
	private String  houseremark;
	@SerializedName("Locktype")
	private int  locktype;
	@SerializedName("RentCount")
	private int  rentcount;	
	@SerializedName("RoomKey")
	private int  roomkey;
	/**
	 * Stored as byte, so these values are limited to -128..127 in Java; anything wider must change
	 * type along with its accessors.
	 */
	@SerializedName("BuildKey")
	private byte  buildkey;
	@SerializedName("FloorKey")
	private byte  floorkey;
	public int getRoomkey() {
		return roomkey;
	}
	public void setRoomkey(int roomkey) {
		this.roomkey = roomkey;
	}
	public byte getBuildkey() {
		return buildkey;
	}
	public void setBuildkey(byte buildkey) {
		this.buildkey = buildkey;
	}
	public byte getFloorkey() {
		return floorkey;
	}
	public void setFloorkey(byte floorkey) {
		this.floorkey = floorkey;
	}
	public int getLocktype() {
		return locktype;
	}
	public void setLocktype(int locktype) {
		this.locktype = locktype;
	}
	public int getRentcount() {
		return rentcount;
	}
	public void setRentcount(int rentcount) {
		this.rentcount = rentcount;
	}
	public String getHouseid() {
		return houseid;
	}
	public void setHouseid(String houseid) {
		this.houseid = houseid;
	}
	private DataApart apart;
	public DataApart getApart() {
		return apart;
	}
	public void setApart(DataApart apart) {
		this.apart = apart;
	}
	public String getHouseno() {
		return houseno;
	}
	public void setHouseno(String houseno) {
		this.houseno = houseno;
	}
	public String getHouseinfo() {
		return houseinfo;
	}
	public void setHouseinfo(String houseinfo) {
		this.houseinfo = houseinfo;
	}
	public String getHousetype() {
		return housetype;
	}
	public void setHousetype(String housetype) {
		this.housetype = housetype;
	}
	public String getLockkey() {
		return lockkey;
	}
	public void setLockkey(String lockkey) {
		this.lockkey = lockkey;
	}
	public String getHousestate() {
		return housestate;
	}
	public void setHousestate(String housestate) {
		this.housestate = housestate;
	}
	public String getHouseremark() {
		return houseremark;
	}
	public void setHouseremark(String houseremark) {
		this.houseremark = houseremark;
	}
	
}
