/*
 * Opens or creates anlockrent.db at schema version 1. SQLiteOpenHelper calls onCreate only when
 * the file does not exist, and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.lannomex.bluetooth.anlockblueRent.sqlitedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: sendcloud (queued cloud calls, column order as DBManager's
 * "VALUES(null, ?, ?, ?)" needs) and scanlog (lock broadcast records).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "anlockrent.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is assigned by AUTOINCREMENT, so inserts pass null for it; times are stored as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS sendcloud"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, servicename TEXT, serviceparm TEXT, repeatcount INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scanlog"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, roomno TEXT, apartid TEXT, para INTEGER,"
                + " writetime TEXT, sendtime TEXT, username TEXT)");
    }

    /**
     * onCreate does not run again on an existing file, so a raised version leaves the current
     * tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
