/*
 * Holds one IoT device record: its tag, name and type, heartbeat interval and last heartbeat time,
 * last value, building, floor, lock and store keys, auth number, and a server address and port. It
 * is a plain bean with getters, setters and a toString for logging; nothing here validates or
 * converts values. Its key fields sit alongside the keys that the command builders take as
 * arguments.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import java.util.Date;

public class DataIotDevice {

    /**
     * id and roomid are boxed Long values, so an unset record holds null and unboxing it would
     * throw; the primitive fields default to 0.
     */
    private Long id;
    private Long roomid;
    /**
     * The tag is a String, the same form the command builders take to address a packet.
     */
    private String iottag;
    private String name;
    private byte iottype;
    private int heartbeatsecond;
    private Date heartbeattime;
    /**
     * lastvalue has accessors but does not appear in toString output.
     */
    private String lastvalue;
    /**
     * buildkey is a short and floorkey an int, while the command builders take the building and
     * floor keys as single bytes, so callers must cast them down.
     */
    private short buildkey;
    private int floorkey;
    private int lockkey;

    /**
     * These are ints, like the storekey and authNo arguments of the command builders.
     */
    private int storekey;
    private int authno;
    private String nettyip;
    /**
     * The port is an int here, while writeIpPortDomain takes its port as a short.
     */
    private int nettyport;
    private String remark;

    @Override
    public String toString() {
        // A null id, roomid or heartbeat time prints as null. Printed keys differ from field
        // names: iotid, iotname, store_key, store_authno.
        return "IotdeviceEntity{" +
                "iotid='" + id + '\'' +
                ", roomid='" + roomid + '\'' +
                ", iottag='" + iottag + '\'' +
                ", iotname='" + name + '\'' +
                ", iottype='" + iottype + '\'' +
                ", heartbeatsecond='" + heartbeatsecond + '\'' +
                ", heartbeattime='" + heartbeattime + '\'' +
                ", buildkey='" + buildkey + '\'' +
                ", floorkey='" + floorkey + '\'' +
                ", lockkey='" + lockkey + '\'' +
                ", store_key='" + storekey + '\'' +
                ", store_authno='" + authno + '\'' +
                ", nettyip='" + nettyip + '\'' +
                ", nettyport='" + nettyport + '\'' +
                '}';
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRoomid() {
        return roomid;
    }

    public void setRoomid(Long roomid) {
        this.roomid = roomid;
    }

    public String getIottag() {
        return iottag;
    }

    public void setIottag(String iottag) {
        this.iottag = iottag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getIottype() {
        return iottype;
    }

    public void setIottype(byte iottype) {
        this.iottype = iottype;
    }

    public int getHeartbeatsecond() {
        return heartbeatsecond;
    }

    public void setHeartbeatsecond(int heartbeatsecond) {
        this.heartbeatsecond = heartbeatsecond;
    }

    /**
     * This returns the stored Date object itself, so changes made to it show through this record.
     */
    public Date getHeartbeattime() {
        return heartbeattime;
    }

    public void setHeartbeattime(Date heartbeattime) {
        this.heartbeattime = heartbeattime;
    }

    public String getLastvalue() {
        return lastvalue;
    }

    public void setLastvalue(String lastvalue) {
        this.lastvalue = lastvalue;
    }

    public short getBuildkey() {
        return buildkey;
    }

    public void setBuildkey(short buildkey) {
        this.buildkey = buildkey;
    }

    public int getFloorkey() {
        return floorkey;
    }

    public void setFloorkey(int floorkey) {
        this.floorkey = floorkey;
    }

    public int getLockkey() {
        return lockkey;
    }

    public void setLockkey(int lockkey) {
        this.lockkey = lockkey;
    }

    public int getStorekey() {
        return storekey;
    }

    public void setStorekey(int storekey) {
        this.storekey = storekey;
    }

    public int getAuthno() {
        return authno;
    }

    public void setAuthno(int authno) {
        this.authno = authno;
    }

    public String getNettyip() {
        return nettyip;
    }

    public void setNettyip(String nettyip) {
        this.nettyip = nettyip;
    }

    public int getNettyport() {
        return nettyport;
    }

    public void setNettyport(int nettyport) {
        this.nettyport = nettyport;
    }
}
