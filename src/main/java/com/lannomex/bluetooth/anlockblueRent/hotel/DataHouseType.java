/*
 * Holds summary counts for one house type in an apartment complex, parsed by Gson. getHousenum
 * derives the total from the three stored counts. Unlike the other data classes it is not
 * Serializable, so it cannot be put into a Bundle with putSerializable.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import com.google.gson.annotations.SerializedName;

public class DataHouseType  {
/**
 * 楼栋公有属性出租房总情况
 */  
	@SerializedName("ApartId")
	private String  apartid;
	@SerializedName("TypeId")
	private String  typeid;
	/**
	 * The JSON key HouseType fills typename, which the card header displays.
	 */
	@SerializedName("HouseType")
	private String  typename;	
	@SerializedName("NotRentNum")
	private int notrentnum;
	@SerializedName("Rentnum")
	private int rentnum;
	@SerializedName("NotInitNum")
	private int noinitnum;
	/**
	 * A boxed Byte, so a missing key leaves null and getBuildkey can return null; unboxing it then
	 * throws.
	 */
	@SerializedName("Buildkey")
	private Byte buildkey;
	/**
	 * Sums the three counts: rentnum 3, noinitnum 1 and notrentnum 6 give 10; keys match
	 * case-sensitively, so Rentnum must not arrive as RentNum.
	 */
	public int getHousenum(){
		return rentnum+noinitnum+notrentnum;
		
	}
	public String getTypeid() {
		return typeid;
	}
	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}
	public String getTypename() {
		return typename;
	}
	public void setTypename(String typename) {
		this.typename = typename;
	}
	public String getApartid() {
		return apartid;
	}
	public void setApartid(String apartid) {
		this.apartid = apartid;
	}
	public int getRentnum() {
		return rentnum;
	}
	public void setRentnum(int rentnum) {
		this.rentnum = rentnum;
	}
	public int getNotrentnum() {
		return notrentnum;
	}
	public void setNotrentnum(int notrentnum) {
		this.notrentnum = notrentnum;
	}
	public int getNoinitnum() {
		return noinitnum;
	}
	public void setNoinitnum(int noinitnum) {
		this.noinitnum = noinitnum;
	}
	public Byte getBuildkey() {
		return buildkey;
	}
	public void setBuildkey(Byte buildkey) {
		this.buildkey = buildkey;
	}
	
}
