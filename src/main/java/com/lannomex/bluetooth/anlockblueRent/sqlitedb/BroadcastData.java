/*
 * Plain record for one scanlog row, filled from and written to the database by DBManager.
 */
package com.lannomex.bluetooth.anlockblueRent.sqlitedb;

import java.util.Date;

public class BroadcastData {
    public long _id;

    public String roomno;
    public String apartid;
    public long para;

    public java.util.Date writetime;
    public Date sendtime;
    public String username;
}
