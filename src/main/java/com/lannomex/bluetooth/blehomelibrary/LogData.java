/*
 * One unlock log entry holds a type byte, a time, a user name, an id and a display color.
 * setOpentype derives the color from the low nibble of the type, and setOpentime decodes a 4-byte
 * time. toString renders a Chinese label, the user and a formatted timestamp.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogData {
    private byte opentype;

    private Date opentime;

    private String content;

    private int color;

    private String username;

    private int logid;
    
    public int getColor() {
		return color;
	}

	public void setColor(int value) {
		this.color = value;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}
	
	public int getLogid() {
		return logid;
	}

	public void setLogid(int id) {
		this.logid = id;
	}
	
	 public byte getOpentype() {
			return opentype;
		}

		/**
		 * Only the low nibble picks the color, which is an ARGB int with full alpha. For example,
		 * 0x23 & 0x0F = 3 gives 0xff238c0f. Values other than 1 to 4 give opaque black.
		 */
		public void setOpentype(byte type) {
		opentype=type;
		int temptype=opentype&0x0F;
		 switch(temptype)
		 {
			 case 0x01:{ color=0xffb8b056; }break;
			 case 0x02:{ color=0xff009CDE; }break;
			 case 0x03:{ color=0xff238c0f; }break;
			 case 0x04:{ color=0xffd77926; }break;
			 default:{ color=0xff000000; }break;
		 }
		}
		public void setUsername(String name)
		{ 
			username=name;
		}
		public String getUsername()
		{ 
			return username;
		}
		public Date getOpentime() {
			return opentime;
		}
		/**
		 * Reverses the first four bytes, so timebyte[3] becomes index 0, before
		 * SecurityEncode.byteToInt2 turns them into a number. callSumTime's result is then used as
		 * epoch milliseconds for the Date. timebyte needs at least 4 entries.
		 */
		public void setOpentime(byte[] timebyte) {
			byte[] opentimebyte=new byte[4]; 
			for(int i=0;i<4;i++){opentimebyte[i]=timebyte[3-i];} 
			long timemilsec=LannomexProtocolOperate.callSumTime(SecurityEncode.byteToInt2(opentimebyte)); 
			this.opentime=new Date(timemilsec); 
			} 
		 /**
		  * Sets the time directly, with no byte decoding.
		  */
		 public void setOpentime2(Date value)
		 {
			 opentime=value; 
		 }
		 /**
		  * The low nibble picks the label: phone, fingerprint, card and password openings (1 to 4)
		  * keep the user name. Types 5 to 8 and unknown types clear the stored username field
		  * itself, so the object changes after this call. opentime must already be set, because
		  * formatting a null Date throws.
		  */
		 @Override
		public String toString() {
			String strOpentype="";
			int temptype2=0;
			byte opentype=this.opentype;
		 temptype2=opentype/0x10;
		 int temptype=opentype&0x0F; 
		 switch(temptype){
		 case 0x01:{ strOpentype+="手机开门--"; }break; 
		 case 0x02:{ strOpentype+="指纹开门--"; }break;
		 case 0x03:{ strOpentype+="卡片开门--"; }break; 
		 case 0x04:{ strOpentype+="密码开门--"; }break; 
		 case 0x05:{ strOpentype+="房内开门"; username=""; }break;
		 case 0x06:{ strOpentype+="常开门"; username=""; }break; 
		 case 0x07:{ strOpentype+="强制开门"; username=""; }break;
		 case 0x08:{ strOpentype+="刷授权卡"; username=""; }break;
		 default:{ strOpentype+="未知类型";username=""; }break; 
		 } 
		 // For opentype 0x02, the high part is 0 and the low part is 2, so the user name is
		 // replaced by a fixed label for a fingerprint enrolled on the lock itself.
		 if(temptype2==0x00&&temptype==0x02)
        { 
			 username="锁自配指纹";
        } 
		 // A new formatter is created on each call and uses the default time zone.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 return String.format("%s,%s", strOpentype+username,
		 sdf.format(this.opentime)); 
		 } 
}
