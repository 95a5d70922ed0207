/*
 * Builds and reads one 20-byte command frame exchanged with a lock over BLE. A frame holds a
 * command byte, a data-mark byte and a 14-byte payload in frameData. The constructors set these
 * and fix the end byte. ToTargetDevice or ToTargetHomeDevice then computes the checksum, lays the
 * bytes out in order and XOR-masks most of them with a key array from SecurityEncode. The two
 * output methods differ only in which SecurityEncode routine supplies the key. getUserName and
 * getLogUserName decode text at fixed payload offsets, so they give useful results only once
 * frameData holds received bytes.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

public class LannomexProtocol {

	private static final String TAG = "LannomexProtocol";
	/**
	 * Only indexes 0 to 13 are copied into an outgoing frame, but CheckSum adds all 15. Neither
	 * constructor writes index 14, so it stays 0 unless a caller sets it.
	 */
	public byte[] frameData = new byte[15];
	/**
	 * Command codes placed in frame byte 2.
	 */
	public final static byte LANNOMEX_COMMAND_NULL = 0x10;
	public final static byte LANNOMEX_COMMAND_SEARCH = 0x01;
	public final static byte LANNOMEX_COMMAND_SETTING = 0x02;
	public final static byte LANNOMEX_COMMAND_BROADCASE = 0x03;
	public final static byte LANNOMEX_COMMAND_ADD = 0x04;
	public final static byte LANNOMEX_COMMAND_DELETE = 0x05;
	public final static byte LANNOMEX_COMMAND_OPENDOOR = 0x06;
	public final static byte LANNOMEX_COMMAND_LOCK = 0x07;
	public final static byte LANNOMEX_COMMAND_UNLOCK = 0x08;
	public final static byte LANNOMEX_COMMAND_VERIFY = 0x09;
	public final static byte LANNOMEX_COMMAND_BREAK = 0x0A;
	public final static byte LANNOMEX_COMMAND_DISCONNECT = 0x0C;

	/**
	 * Each reply code is the matching request code plus 0x10; for example SEARCH 0x01 becomes
	 * SEARCH_RETURN 0x11.
	 */
	public final static byte LANNOMEX_COMMAND_SEARCH_RETURN = 0x11;
	public final static byte LANNOMEX_COMMAND_SETTING_RETURN = 0x12;
	public final static byte LANNOMEX_COMMAND_BROADCASE_RETURN = 0x13;
	public final static byte LANNOMEX_COMMAND_ADD_RETURN = 0x14;
	public final static byte LANNOMEX_COMMAND_DELETE_RETURN = 0x15;
	public final static byte LANNOMEX_COMMAND_OPENDOOR_RETURN = 0x16;
	public final static byte LANNOMEX_COMMAND_LOCK_RETURN = 0x17;
	public final static byte LANNOMEX_COMMAND_UNLOCK_RETURN = 0x18;
	public final static byte LANNOMEX_COMMAND_VERIFY_RETURN = 0x19;
	public final static byte LANNOMEX_COMMAND_BREAK_RETURN = 0x1A;

	/**
	 * Parameter codes. Each *_SPACE constant pairs by name with the code of the same prefix.
	 */
	public final static byte LANNOMEX_PARM_ERROR = (byte) 0xFF;
	public final static byte LANNOMEX_PARM_NULL = (byte) 0x00;
	public final static byte LANNOMEX_PARM_NULL_SPACE = (byte) 0x00;
	public final static byte LANNOMEX_PARM_TIME = (byte) 0x01;
	public final static byte LANNOMEX_PARM_TIME_SPACE = (byte) 0x04;
	public final static byte LANNOMEX_PARM_VOLTAGE = (byte) 0x03;
	public final static byte LANNOMEX_PARM_VOLTAGE_SPACE = (byte) 0x02;
	public final static byte LANNOMEX_PARM_LOCKATTR= (byte) 0x05;
	public final static byte LANNOMEX_PARM_LOCKATTR_SPACE= (byte) 0x01;
	public final static byte LANNOMEX_PARM_LOCKKEY= (byte) 0x06;
	public final static byte LANNOMEX_PARM_LOCKNAME = (byte) 0x02;
	public final static byte LANNOMEX_PARM_LOCKNAME_SPACE = (byte) 0x08;
	public final static byte LANNOMEX_PARM_LOCKBUILDFLOOR = (byte) 0x07;
	public final static byte LANNOMEX_PARM_LOCKBROADTYPE = (byte) 0x0D;
	public final static byte LANNOMEX_PARM_LOCKBROADTYPE_SPACE = (byte) 0x01;
	public final static byte LANNOMEX_PARM_USERINFO = (byte) 0x12;
	public final static byte LANNOMEX_PARM_USERINFO_SPACE = (byte) 0x0C;
	public final static byte LANNOMEX_PARM_USERNAME = (byte) 0x11;
	public final static byte LANNOMEX_PARM_USERNAME_SPACE = (byte) 0x09;
	public final static byte LANNOMEX_PARM_USERNO = (byte) 0x10;
	public final static byte LANNOMEX_PARM_USERNO_SPACE = (byte) 0x01;
	
	public final static byte LANNOMEX_PARM_USERCOUNT = (byte) 0x04;
	public final static byte LANNOMEX_PARM_USERCOUNT_SPACE = (byte) 0x01;

	public final static byte LANNOMEX_PARM_OPENCARD = (byte) 0x20;
	public final static byte LANNOMEX_PARM_OPENCARD_SPACE = (byte) 0x05;

	public final static byte LANNOMEX_PARM_FINGER = (byte) 0x21;
	public final static byte LANNOMEX_PARM_FINGER_SPACE = (byte) 0x01;

	public final static byte LANNOMEX_PARM_OPENPASS1 = (byte) 0x22;
	public final static byte LANNOMEX_PARM_OPENPASS2 = (byte) 0x23;
	public final static byte LANNOMEX_PARM_OPENPASS3 = (byte) 0x24;
	public final static byte LANNOMEX_PARM_OPENPASS4 = (byte) 0x25;
	public final static byte LANNOMEX_PARM_OPENPASS5 = (byte) 0x26;
	public final static byte LANNOMEX_PARM_OPENPASS6 = (byte) 0x27;
	public final static byte LANNOMEX_PARM_OPENPASS7 = (byte) 0x28;
	public final static byte LANNOMEX_PARM_OPENPASS8 = (byte) 0x29;
	public final static byte LANNOMEX_PARM_OPENPASS9 = (byte) 0x2A;
	public final static byte LANNOMEX_PARM_OPENPASSA = (byte) 0x2B;
	public final static byte LANNOMEX_PARM_OPENPASS_SPACE = (byte) 0x08;

	public final static byte LANNOMEX_PARM_OPENRECORD = (byte) 0x30;
	public final static byte LANNOMEX_PARM_OPENRECORD_SPACE = (byte) 0x0E;

	public final static byte LANNOMEX_PARM_SWITCH = (byte) 0x31;

	public final static byte LANNOMEX_PARM_PROMPT = (byte) 0x50;
	public final static byte LANNOMEX_PARM_PROMPT_SPACE = (byte) 0x01;
	
	public final static byte LANNOMEX_PARM_ROMVER = (byte) 0x51;

	public final static byte LANNOMEX_PARM_ELEAUTH = (byte) 0x52;

	/**
	 * Result byte values: 0x01 for success, 0x00 for failure.
	 */
	public final static byte LANNOMEX_BLERESULT_SUCCESS = (byte) 0x01;
	public final static byte LANNOMEX_BLERESULT_FAIL = (byte) 0x00;

	public final static byte LANNOMEX_PARM_ADMINACCOUNT = (byte) 0x60;
	public final static byte LANNOMEX_PARM_ADMINACCOUNT_SPACE = (byte) 0x0A;

	public final static byte LANNOMEX_PARM_ROOMINFO = (byte) 0x61;
 
	public final static byte LANNOMEX_PARM_CHECKINTIME = (byte) 0x62;

	public final static byte LANNOMEX_PARM_APARTNO = (byte) 0x63;

	public final static byte LANNOMEX_PARM_DEVICEID = (byte) 0x64;

	public final static byte LANNOMEX_PARM_AUTH1 = (byte) 0x65;

	public final static byte LANNOMEX_PARM_AUTH2 = (byte) 0x66;

	/**
	 * The six validity-time codes are consecutive (0x40 to 0x45) and share one SPACE value of
	 * 0x0E, which is 14, the full payload length.
	 */
	public final static byte LANNOMEX_PARM_VALIDTIME1 = (byte) 0x40;
	public final static byte LANNOMEX_PARM_VALIDTIME2 = (byte) 0x41;
	public final static byte LANNOMEX_PARM_VALIDTIME3 = (byte) 0x42;
	public final static byte LANNOMEX_PARM_VALIDTIME4 = (byte) 0x43;
	public final static byte LANNOMEX_PARM_VALIDTIME5 = (byte) 0x44;
	public final static byte LANNOMEX_PARM_VALIDTIME6 = (byte) 0x45;
	public final static byte LANNOMEX_PARM_VALIDTIME_SPACE = (byte) 0x0E;

	public final static byte LANNOMEX_PARM_ELESYS = (byte) 0x80;
	public final static byte LANNOMEX_PARM_ELEUSER = (byte) 0x81;
	public final static byte LANNOMEX_PARM_ELEKEY = (byte) 0x82;
	public final static byte LANNOMEX_PARM_ELELOG = (byte) 0x83;

	/**
	 * The sync head (0xAA) and package head (0x5A) are fixed values written to bytes 0 and 1 of
	 * every frame. frameVerify is recomputed on each send, and both constructors set frameEnd to
	 * 0xA5.
	 */
	private byte frameSynHead = (byte) 0xAA;
	private byte framePackageHead = (byte) 0x5A;
	private byte framePackageCommand;
	private byte framePackageDataMark;
	private byte frameVerify;
	private byte frameEnd;
	private byte lengthData;

	public byte getFramePackageCommand() {
		return framePackageCommand;
	}

	public void setFramePackageCommand(byte framePackageCommand) {
		this.framePackageCommand = framePackageCommand;
	}

	public byte getFramePackageDataMark() {
		return framePackageDataMark;
	}

	public void setFramePackageDataMark(byte framePackageDataMark) {
		this.framePackageDataMark = framePackageDataMark;
	}

	/**
	 * Copies payload bytes 1 to 13 (13 bytes, skipping byte 0) and decodes them as GB2312. trim
	 * strips the zero-byte padding at the ends. Any exception returns an empty string.
	 */
	public String getUserName() {
		String resultData = "";
		try {
			byte[] name = new byte[13];
			System.arraycopy(frameData, 1, name, 0, 13);
			resultData = new String(name, "GB2312").trim();
		} catch (Exception e) {

		}
		return resultData;
	}
	
	
	/**
	 * Reads the 9 payload bytes 5 to 13, ending at the last payload byte, and decodes them as
	 * GB2312. On any exception it returns an empty string.
	 */
	public String getLogUserName() {
		String resultData = "";
		try {
			byte[] name = new byte[9];
			System.arraycopy(frameData, 5, name, 0, 9);
			resultData = new String(name, "GB2312").trim();
		} catch (Exception e) {

		}
		return resultData;
	}
	
	/**
	 * Frame layout: 0 sync head, 1 package head, 2 command, 3 data mark, 4 to 17 payload, 18
	 * checksum, 19 end. Byte 0 is sent unmasked. Any exception makes the method return null, so
	 * callers must check for null.
	 */
	public byte[] ToTargetDevice() {
		byte[] returnData = new byte[20];
		// Computing the checksum first makes it reflect the current command, mark and payload. It
		// also overwrites frameVerify.
		frameVerify = CheckSum();
		try {
			returnData[0] = frameSynHead;
			returnData[1] = framePackageHead;
			returnData[2] = framePackageCommand;
			returnData[3] = framePackageDataMark;
			for (int i = 4; i < 18; i++) {
				returnData[i] = frameData[i - 4];
			}
			returnData[18] = frameVerify;
			returnData[19] = frameEnd;
			// Logs the plaintext frame before masking.
			GlobalBle.Log(GlobalBle.LogEnum.logw,TAG,"lannomex write TXchar sourcedata="+ SecurityEncode.byteToString(returnData));
			// The key array is derived from the assembled plaintext frame. Entries 0 to 18 of it
			// are read below, so it must hold at least 19 bytes.
			byte[] returnDataEncpty = SecurityEncode
					.PrngEncpty(returnData);
			// Byte 1 is masked with key[0] and byte 19 with key[1]. The loop then masks bytes 2 to
			// 18 with the key entry at the same index.
			returnData[1] = (byte) (returnData[1] ^ returnDataEncpty[0]);
			returnData[19] = (byte) (returnData[19] ^ returnDataEncpty[1]);
			for (int i = 2; i < 19; i++) {
				returnData[i] = (byte) (returnData[i] ^ returnDataEncpty[i]);
			}
		} catch (Exception ex) {
			returnData = null;
		}
		return returnData;
	}

	/**
	 * Same steps as ToTargetDevice, except that the key comes from HomePrngEncpty. The log is
	 * written after the key is obtained but before masking, so it still shows plaintext.
	 */
	public byte[] ToTargetHomeDevice() {
		byte[] returnData = new byte[20];
		frameVerify = CheckSum();
		try {
			returnData[0] = frameSynHead;
			returnData[1] = framePackageHead;
			returnData[2] = framePackageCommand;
			returnData[3] = framePackageDataMark;
			for (int i = 4; i < 18; i++) {
				returnData[i] = frameData[i - 4];
			}
			returnData[18] = frameVerify;
			returnData[19] = frameEnd;
			byte[] returnDataEncpty = SecurityEncode
					.HomePrngEncpty(returnData);
			GlobalBle.Log(GlobalBle.LogEnum.logw,TAG,"lannomex write TXchar Decpty1="+ SecurityEncode.byteToString(returnData));
			returnData[1] = (byte) (returnData[1] ^ returnDataEncpty[0]);
			returnData[19] = (byte) (returnData[19] ^ returnDataEncpty[1]);
			for (int i = 2; i < 19; i++) {
				returnData[i] = (byte) (returnData[i] ^ returnDataEncpty[i]);
			}
		} catch (Exception ex) {
			returnData = null;
		}
		return returnData;
	}

	/**
	 * Adds command and data mark as unsigned values and the 15 payload bytes as signed values,
	 * then keeps the low 8 bits. Adding a negative byte gives the same low 8 bits as adding its
	 * unsigned value. For example, (byte)0xFF adds -1, which equals +255 modulo 256. With command
	 * 0x01, mark 0x02 and an all-zero payload, the result is 0x03.
	 */
	public byte CheckSum() {
		int tempValue = 0;
		tempValue += framePackageCommand & 0xFF;
		tempValue += framePackageDataMark & 0xFF;
		for (int i = 0; i < 15; i++) {
			tempValue += frameData[i];
		}
		return (byte) (tempValue & 0xFF);
	}

	/**
	 * Builds an outgoing frame with a zeroed payload. The caller fills frameData after
	 * construction and before calling ToTargetDevice or ToTargetHomeDevice. lenth is stored in
	 * lengthData.
	 */
	public LannomexProtocol(byte commandType, byte dataMark, byte lenth) {
		framePackageCommand = commandType;
		framePackageDataMark = dataMark;
		for (int i = 0; i < 14; i++) {
			frameData[i] = 0;
		}
		frameVerify = 0;
		frameEnd = (byte) 0xA5;
		lengthData = lenth;
	}
	/**
	 * Copies the first 14 bytes of receiveData into the payload. receiveData must be non-null and
	 * hold at least 14 bytes, or an exception is thrown. lengthData is fixed at 14.
	 */
	public LannomexProtocol(byte commandType, byte dataMark, byte[] receiveData) {
		framePackageCommand = commandType;
		framePackageDataMark = dataMark;
		lengthData = 14;
		for (int i = 0; i < 14; i++) {
			frameData[i] =receiveData[i];
		} 
		frameVerify = 0;
		frameEnd = (byte) 0xA5;
	}

}
