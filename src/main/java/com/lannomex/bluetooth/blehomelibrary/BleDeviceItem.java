/*
 * Holds one scanned BLE device (address, name, signal strength, type code and scan time) and
 * passes it between components as a Parcelable. Identity is the address alone: equals compares
 * only deviceAddr, so list lookups merge repeated sightings of one device, and AddressComparator
 * finds an item by address without building a full item.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDeviceItem implements Parcelable {
    private String deviceAddr;

    private String deviceName;

    /**
     * The no-argument constructor starts this at -1000, and it stays there until a reading is set.
     */
    private int deivceRssi;



    private int deviceType;



    /**
     * The scanner sets this in milliseconds from System.currentTimeMillis; it is 0 until set.
     */
    private long scantime;


    public BleDeviceItem(){
        deviceAddr = "";
        deviceName = "";
        deivceRssi = -1000;
        scantime = 0;
    }


    /**
     * Reads fields in the order writeToParcel writes them. deviceType is not parcelled, so a copy
     * made this way has type 0.
     */
    public BleDeviceItem(Parcel in){
        deviceAddr = in.readString();
        deviceName = in.readString();
        deivceRssi = in.readInt();
        scantime = in.readLong();
    }

    /**
     * Leaves scantime and deviceType at 0.
     */
    public BleDeviceItem(String addr,String name,int rssi)
    {
        this.deviceAddr = addr;
        this.deviceName = name;
        this.deivceRssi = rssi;
    }
    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeivceRssi() {
        return deivceRssi;
    }

    public void setDeivceRssi(int deivceRssi) {
        this.deivceRssi = deivceRssi;
    }


    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public long getScantime() {
        return scantime;
    }

    public void setScantime(long scantime) {
        this.scantime = scantime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceAddr);
        out.writeString(deviceName);
        out.writeInt(deivceRssi);
        out.writeLong(scantime);
    }

    public static final Parcelable.Creator<BleDeviceItem> CREATOR
            = new Parcelable.Creator<BleDeviceItem>() {
        public BleDeviceItem createFromParcel(Parcel in) {
            return new BleDeviceItem(in);
        }

        public BleDeviceItem[] newArray(int size) {
            return new BleDeviceItem[size];
        }
    };



    @Override
    public boolean equals(Object o) {
        if(o instanceof BleDeviceItem){
            BleDeviceItem other = (BleDeviceItem)o;
            // Throws NullPointerException when this item's address is null. The no-argument
            // constructor starts with an empty string instead.
            return deviceAddr.equals(other.deviceAddr);
        } else {
            return super.equals(o);
        }
    }



    /**
     * ArrayList.indexOf and contains call equals on their argument, so an instance with address
     * set finds the stored BleDeviceItem with that address. Set address first, or equals throws.
     */
    public static class AddressComparator{
        public String address ;
        public boolean equals(Object o){
            if(o instanceof BleDeviceItem){
                BleDeviceItem other = (BleDeviceItem)o;
                return address.equals(other.getDeviceAddr());
            } else {
                return super.equals(o);
            }
        }


    }
}
