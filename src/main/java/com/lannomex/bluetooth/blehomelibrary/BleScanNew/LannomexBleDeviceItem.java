/*
 * Describes one advertising device found by a scan, built either from a ScanResult, reading
 * manufacturer data under ID 1897 and service data under the UUID given here, or field by field by
 * the legacy decoder in LannomexBleScan. Only mac, name, rssi, deviceType and voltage cross a
 * Parcel, written and read in the same order, so device, mdata and sdata are null after
 * unparceling.
 */
package com.lannomex.bluetooth.blehomelibrary.BleScanNew;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class LannomexBleDeviceItem implements Parcelable {
    public static final int DEVICE_TYPE_LOCK = 1;
    public static final int DEVICE_TYPE_ELESWITCH = 2;
    public static final int DEVICE_TYPE_DOORCONTROL = 3;
    public static final int DEVICE_TYPE_WIFIGATEWAY = 4;
    public static final int DEVICE_TYPE_BCMSENDER = 5;
    public static final int DEIVCE_TYPE_LAMP = 6;
    public static final int DEVICE_TYPE_MDEVICE = 8;
    public static final int DEVICE_TYPE_WAITINIT = 9;

    public BluetoothDevice device = null;
    public String name;
    public String mac;
    public int rssi;
    public byte[] mdata;
    public byte[] sdata;
    public int deviceType;
    public int voltage;
    public boolean lockErr=false;

    static final int NO_RSSI = -1000;


    public LannomexBleDeviceItem()
    {

    }
    public LannomexBleDeviceItem(ScanResult result) {
        device = result.getDevice();
        this.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        this.rssi = result.getRssi();
        mdata = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(1897) : null;

        ParcelUuid mUuid = ParcelUuid.fromString("00000768-0000-1000-8000-00805f9b34fb");
        sdata = result.getScanRecord() != null ? result.getScanRecord().getServiceData(mUuid) : null;
        mac = device.getAddress();
        //设备类型

        if(mdata!=null) {
            if (mdata.length >= 3) {

                // getManufacturerSpecificData strips the two ID bytes, so the type is mdata[0]
                // here, whereas the legacy decoder keeps them and reads c[2]; both bytes are
                // sign-extended into ints. At least three bytes are required though only two are
                // read.
                deviceType = mdata[0];
                voltage = mdata[1];
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mac);
        out.writeString(name);
        out.writeInt(rssi);
        out.writeInt(deviceType);
        out.writeInt(voltage);
    }

    public static final Parcelable.Creator<LannomexBleDeviceItem> CREATOR = new Parcelable.Creator<LannomexBleDeviceItem>()
    {
        public LannomexBleDeviceItem[] newArray(int size)
        {
            return new LannomexBleDeviceItem[size];
        }

        public LannomexBleDeviceItem createFromParcel(Parcel in)
        {
            return new LannomexBleDeviceItem(in);
        }
    };

    public LannomexBleDeviceItem(Parcel in) {
        mac = in.readString();
        name = in.readString();
        rssi = in.readInt();
        deviceType = in.readInt();
        voltage = in.readInt();
    }


    /**
     * Compares by BluetoothDevice address, so device must be set, which an item rebuilt from a
     * Parcel lacks.
     */
    public boolean matches(ScanResult result)
    {
        return device.getAddress().equals(result.getDevice().getAddress());
    }

}
