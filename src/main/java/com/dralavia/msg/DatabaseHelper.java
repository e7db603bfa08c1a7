/*
 * SQLiteOpenHelper for a database whose file name the caller supplies. Its onCreate runs only when
 * that database does not exist yet, and creates the message table with text columns only.
 */
package com.dralavia.msg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的数据库，保存提醒消息 ln_cs_msg(id, content, time)
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" makes a repeated run harmless.
		db.execSQL("create table if not exists ln_cs_msg(id text, content text, time text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
