/*
 * Opens one writable SQLite database through DatabaseHelper in the constructor and keeps it open
 * until closeDB. It serves two tables. The sendcloud table holds service names with a parameter
 * string and a repeat count, which callers add, read back with query, and then update or delete by
 * _id. The scanlog table holds one entry per room and apartment pair, written by AddBroadcastLog
 * or UpdateBroadcastLogList and read back per apartment. Dates are stored as text in the
 * yyyy-MM-dd HH:mm:ss pattern and parsed back with the same pattern.
 */
package com.lannomex.bluetooth.anlockblueRent.sqlitedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();

    private DatabaseHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        Log.d(TAG,"DBManager --> Constructor");
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();

    }

    /**
     * add a list of pending cloud sends
     */
    public void addlist(List<SendCloudData> senddatalist) {
        // All inserts share one transaction, so if any insert throws, setTransactionSuccessful is
        // skipped and none of the items are kept.
        db.beginTransaction();	//开始事务
        try {
            for (SendCloudData item : senddatalist) {
                // Values are matched to columns by position: null goes to the first column, then
                // servicename, serviceparm and repeatcount in that order.
                db.execSQL("INSERT INTO sendcloud VALUES(null, ?, ?, ?)", new Object[]{item.servicename, item.serviceparm,item.repeatcount});
            }
            db.setTransactionSuccessful();	//设置事务标志为成功，当结束事务时就会提交事务
        } finally {
            db.endTransaction(); //结束事务
        }
    }

    public void add(SendCloudData sdata) {
        db.beginTransaction();	//开始事务
        try {
                db.execSQL("INSERT INTO sendcloud VALUES(null, ?, ?, ?)", new Object[]{sdata.servicename, sdata.serviceparm,sdata.repeatcount});

            db.setTransactionSuccessful();	//设置事务标志为成功，当结束事务时就会提交事务
        } finally {
            db.endTransaction(); //结束事务
        }
    }

    /**
     * update repeat count of a pending cloud send
     */
    public void updaterepeatcount(SendCloudData senddata) {
        ContentValues cv = new ContentValues();
        // Only repeatcount is written. The row is found by the id read back from query, so an
        // object built with the two-argument constructor (id -1) matches nothing.
        cv.put("repeatcount", senddata.repeatcount);
        db.update("sendcloud", cv, "_id = ?", new String[]{String.valueOf(senddata.id)});
    }

    /**
     * delete a pending cloud send
     */
    public void delete(SendCloudData senddata) {
        // Deletes by id alone, so the object must come from query.
        db.delete("sendcloud", "_id = ?", new String[]{String.valueOf(senddata.id)});
    }

    /**
     * query all pending cloud sends, return list
     * @return List<SendCloudData>
     */
    public List<SendCloudData> query() {
        ArrayList<SendCloudData> sendlist = new ArrayList<SendCloudData>();
        // Reads every row with no filter, so the list grows with the whole table; an empty table
        // gives an empty list.
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            SendCloudData senddata = new SendCloudData();
            senddata.id = c.getInt(c.getColumnIndex("_id"));
            senddata.servicename = c.getString(c.getColumnIndex("servicename"));
            senddata.serviceparm=c.getString(c.getColumnIndex("serviceparm"));
            senddata.repeatcount = c.getInt(c.getColumnIndex("repeatcount"));
            sendlist.add(senddata);
        }
        c.close();
        return sendlist;
    }

    /**
     * query all pending cloud sends, return cursor
     * @return	Cursor
     */
    public Cursor queryTheCursor() {
        // The caller owns the returned cursor and must close it.
        Cursor c = db.rawQuery("SELECT * FROM sendcloud", null);
        return c;
    }

    /**
     * close database
     */
    public void closeDB() {
        Log.d(TAG,"DBManager --> closeDB");
        db.close();
    }

    // updates the existing row for a room/apartment, otherwise inserts a new one
    public void UpdateBroadcastLogList(List<BroadcastData> datalist){
        // The pattern must stay identical to the one in QueryBroadcastLog, or stored dates will no
        // longer parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (BroadcastData  item :datalist){
            // Each item is looked up and then written as separate statements outside a
            // transaction, so earlier items stay saved if a later one throws.
            Cursor cursor = db.rawQuery("select *from scanlog where roomno=? and apartid=?",new String[]{item.roomno,item.apartid});
            boolean exists = cursor.moveToNext();
            cursor.close();
            if (exists){
                // sendtime is left untouched on update. For example, an existing row for room 101
                // in apartment A keeps its old sendtime while para, writetime and username take
                // the new item's values.
                db.execSQL("update scanlog set para=?, writetime=?,username=?  where roomno=? and apartid=?",new Object[]{item.para,sdf.format(item.writetime),item.username,item.roomno,item.apartid});
            }
            else {
                // The insert path formats both writetime and sendtime, so both must be non-null
                // here.
                db.execSQL("INSERT INTO scanlog(_id,roomno,apartid,para,writetime,sendtime,username) VALUES(null, ?, ?, ?, ?, ?, ?)",
                        new Object[]{ item.roomno,item.apartid,item.para,
                        sdf.format(item.writetime), sdf.format(item.sendtime), item.username});
            }
        }
    }

    public void AddBroadcastLog(BroadcastData sdata){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        db.beginTransaction();	//开始事务
        try {
            db.execSQL("INSERT INTO scanlog(_id,roomno,apartid,para,writetime,sendtime,username) VALUES(null, ?, ?, ?, ?, ?, ?)", new Object[]{sdata.roomno, sdata.apartid,sdata.para,sdf.format(sdata.writetime),sdf.format(sdata.sendtime), sdata.username});
            db.setTransactionSuccessful();	//设置事务标志为成功，当结束事务时就会提交事务
        } finally {
            db.endTransaction(); //结束事务
        }
    }

    public List<BroadcastData> QueryBroadcastLog(String apartid){
        ArrayList<BroadcastData> loglist = new ArrayList<BroadcastData>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor c=  db.rawQuery("select *from scanlog where apartid=?",new String[]{apartid});
        while (c.moveToNext()){
            // A row whose stored time text fails to parse is skipped, and the loop goes on with
            // the next row.
            try{
                BroadcastData bdata = new BroadcastData();
                bdata._id=c.getInt(c.getColumnIndex("_id"));
                bdata.roomno = c.getString(c.getColumnIndex("roomno"));
                bdata.apartid = c.getString(c.getColumnIndex("apartid"));
                bdata.para = c.getLong(c.getColumnIndex("para"));

                bdata.writetime = sdf.parse(c.getString(c.getColumnIndex("writetime")));
                bdata.sendtime = sdf.parse(c.getString(c.getColumnIndex("sendtime")));
                bdata.username = c.getString(c.getColumnIndex("username"));
                loglist.add(bdata);
            }
            catch (ParseException e){ }
        }
        // Closed only after the loop finishes, so a non-parse exception inside the loop leaves the
        // cursor open.
        c.close();
        return loglist;
    }
}
