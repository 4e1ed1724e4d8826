/*
 * Creates and opens the app's SQLite database, which holds one table, cell, with an autoincrement
 * id and five text columns. onUpgrade is empty, so raising DATABASE_VERSION alone leaves an
 * existing table and its rows unchanged.
 */
package com.zenvetec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "incell.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// the columns in the order DBManager.addCell fills them
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated create leave an existing table alone instead of failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS cell"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, mood TEXT,"
				+ " cover TEXT, photos TEXT, location TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
