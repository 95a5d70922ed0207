/*
 * Plain record for one door or elevator control; MainActivity reads its name, building and floor
 * for the init command and stores the device MAC once init succeeds.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

/**
 * 门禁/梯控信息,由gson按字段名填充(云服务返回的键名即字段名)
 */
public class DataDoorControl {
	private long mid;			//门禁ID
	private String name;		//名称
	private String content;		//描述
	private String mac;			//设备MAC地址
	private String apartid;		//公寓ID
	/**
	 * Boxed, so a missing value stays null, while roomfloor falls back to 0.
	 */
	private Byte roombuild;		//楼栋号
	private byte roomfloor;		//楼层号

	public long getMid() {
		return mid;
	}
	public void setMid(long mid) {
		this.mid = mid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getMac() {
		return mac;
	}
	/**
	 * MainActivity calls this with the trimmed MAC after BleInitAccessControl completes.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getApartid() {
		return apartid;
	}
	public void setApartid(String apartid) {
		this.apartid = apartid;
	}
	public Byte getRoombuild() {
		return roombuild;
	}
	public void setRoombuild(Byte roombuild) {
		this.roombuild = roombuild;
	}
	public byte getRoomfloor() {
		return roomfloor;
	}
	public void setRoomfloor(byte roomfloor) {
		this.roomfloor = roomfloor;
	}
}
