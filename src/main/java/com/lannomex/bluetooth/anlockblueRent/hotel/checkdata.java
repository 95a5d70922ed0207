/*
 * Holds one hotel check-in record as plain fields with getters and setters; being Serializable, a
 * record can be passed whole as an Intent or Bundle extra.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import java.io.Serializable;
import java.util.Date;

/**
 * 酒店入住记录
 */
public class checkdata implements Serializable {
	/**
	 * Every field is a String or a Date, both Serializable, so serialization needs no extra
	 * handling.
	 */
	private String recordid;	//记录ID
	private String hotelid;		//酒店ID
	private String userid;		//用户ID
	private String username;	//用户名称
	private String openpass;	//开门密码
	private String room;		//房号
	private String roominfo;	//房间信息
	private String operate;		//操作员帐号
	/**
	 * roleno and remark have setters only, and their values are still written when the object is
	 * serialized.
	 */
	private String roleno;
	private String remark;
	/**
	 * The getters return these Date objects themselves, not copies, so changing a returned Date
	 * changes the record.
	 */
	private Date time1;			//入住时间
	private Date time2;			//离店时间

	public String getRecordid() {
		return recordid;
	}
	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}
	public String getHotelid() {
		return hotelid;
	}
	public void setHotelid(String hotelid) {
		this.hotelid = hotelid;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getOpenpass() {
		return openpass;
	}
	public void setOpenpass(String openpass) {
		this.openpass = openpass;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public String getRoominfo() {
		return roominfo;
	}
	public void setRoominfo(String roominfo) {
		this.roominfo = roominfo;
	}
	public String getOperate() {
		return operate;
	}
	public void setOperate(String operate) {
		this.operate = operate;
	}
	public void setRoleno(String roleno) {
		this.roleno = roleno;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Date getTime1() {
		return time1;
	}
	public void setTime1(Date time1) {
		this.time1 = time1;
	}
	public Date getTime2() {
		return time2;
	}
	public void setTime2(Date time2) {
		this.time2 = time2;
	}
}
