/*
 * Holds one sendcloud row: a service name, its parameter text, a repeat count and the row id.
 */
package com.lannomex.bluetooth.anlockblueRent.sqlitedb;

public class SendCloudData {
    public int id;
    public String servicename;
    public String serviceparm;
    public int repeatcount;
    public SendCloudData(){

    }
    /**
     * Trims both strings, so neither may be null; id -1 and count 0 mark an unsaved item.
     */
    public SendCloudData(String name,String parmjson){
        id=-1;
        repeatcount=0;
        servicename=name.trim();
        serviceparm=parmjson.trim();
    }
}
