/*
 * Defines the single-byte frame markers; the decoder searches for HEAD_DATA and writes END_DATA
 * into each frame it keeps.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

/**
 * 通讯协议
 *
 */
public class ConstantValue {
	public static final byte HEAD_DATA = 0x7A;
	public static final byte END_DATA = (byte) 0xA7;

	public static final byte DEVICEHEAD_DATA = (byte) 0xAB;
	public final static byte DEVICEEND_DATA = (byte) 0xBA;
}
