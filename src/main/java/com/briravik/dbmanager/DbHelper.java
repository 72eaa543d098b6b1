/*
 * Opens or creates the englishbook.db SQLite file at version 1. On first creation it builds the
 * book table and seeds it with one row.
 */
package com.briravik.dbmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper
{
    private static String name = "englishbook.db";
    private static int version = 1;
    private static final String TAG = "DbHelper";

    public DbHelper(Context context)
    {
	super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
	Log.d(TAG, "oncreate");
	String sql = "create table book ("
		+ "book_id"
		+ " integer primary key autoincrement,"
		+ "book_name" + " char(255)DEFAULT NULL,";
	sql += "book_class" + " char(255) DEFAULT NULL,"
		+ "book_file" + " char(255) NOT NULL DEFAULT '0',"
		+ "book_read" + " int(11) NOT NULL DEFAULT 0,";
	sql += "book_load" + " int(11) NOT NULL DEFAULT 0)";
	database.execSQL(sql);
	// Values are positional in column order: book_id 1, name, class, file "txtbook", book_read 1,
	// book_load 0.
	sql = " insert into book values (1,'简爱Jane Eyre','名著','txtbook',1,0)";
	database.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}
}
