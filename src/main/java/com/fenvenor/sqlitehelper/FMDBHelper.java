/*
 * Single SQLiteOpenHelper for FMSDKDatabase.db at version 1, obtained through a synchronized
 * getInstance. onCreate builds the AppInfoStatusData event table with an index on EventName, and
 * SQLiteModel reads and writes that table.
 */
package com.fenvenor.sqlitehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FMDBHelper extends SQLiteOpenHelper{
	private static FMDBHelper sInstance;
	
	private static final String _DBName = "FMSDKDatabase.db";
	private static final int _DBVersion = 1;
	
	public static final String _AppInfoStatusTableName = "AppInfoStatusData";
	private FMDBHelper(Context context) {
		super(context, _DBName, null, _DBVersion);
	}

	public static synchronized FMDBHelper getInstance(Context context)
	{
		if (sInstance == null) {
			// The application context is kept rather than the caller's, so the singleton does not
			// hold an Activity.
			sInstance = new FMDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// AppInfoStatus
		String AppInfoStatusSQL ="CREATE TABLE IF NOT EXISTS " + _AppInfoStatusTableName + " ( EventID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"EventName TEXT , EventStatus INTEGER , EventValue TEXT , UpdateDT TEXT, ChangeDT TEXT)";
		db.execSQL(AppInfoStatusSQL);
		String AppInfoStatusSQLIndex = "CREATE INDEX IF NOT EXISTS IX_AppInfoStatusData ON " + _AppInfoStatusTableName + " (EventName)" ;
		db.execSQL(AppInfoStatusSQLIndex);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops "users" and then reruns onCreate. Its IF NOT EXISTS statements leave an existing
		// AppInfoStatusData table and its rows in place.
		db.execSQL("DROP TABLE IF EXISTS users");
		onCreate(db);
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
