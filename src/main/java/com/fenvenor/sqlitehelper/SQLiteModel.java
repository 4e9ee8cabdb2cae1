/*
 * Static helpers over the event table. Each call fetches the FMDBHelper singleton and a writable
 * database into the shared static fields. dbEventAdd upserts rows by event name with a status, a
 * value and a timestamp. dbEventGetJSON, dbEventIsVaild and dbEventGetValue read the matching
 * rows. resetSeq empties a table together with its sqlite_sequence entry, and CloseDB closes
 * whichever database the latest call stored.
 */
package com.fenvenor.sqlitehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SQLiteModel {
	public static final String SqliteQuence = "sqlite_sequence";
	
	public static final String EVENTNAME_LOGINTYPE = "LOGINTYPE";
	
	public enum LoginType {
		ACCOUNT, GUEST, FACEBOOK, GOOGLE
	}
	
	public static final String TAG = "SQLite";
	/**
	 * Shared by all methods and overwritten by each call. CloseDB acts on whatever instance was
	 * stored last.
	 */
	public static SQLiteDatabase db;
	public static FMDBHelper dbHelper;
	public SQLiteModel(Context context) {
	}	
	/**
	 * Acts only when the table has rows. Removing the sqlite_sequence entry makes AUTOINCREMENT
	 * IDs start again after the table is emptied.
	 */
	public static void resetSeq(Context context,String TableName)
	{
		dbHelper = FMDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		try
		{
		    String QueryStr = "SELECT * FROM " + TableName;
		    Cursor c = db.rawQuery(QueryStr, null);
		   
		    if( c.getCount() > 0 ){
		    	db.delete(SqliteQuence, "name=?" , new String[] { String.valueOf(TableName) });
		    	// An empty where clause is treated as none, so every row is deleted.
		    	db.delete(TableName, "" ,null);
		    }
		    c.close();
		
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		
		}
		finally {
		    if (db.inTransaction()) {
		      db.endTransaction();
		    }
		}
	} 
	public static void CloseDB(Context context){
		if(db!= null){
			db.close();
		}
	}
	
	
	
	/*
	 * Desciption : Add or Update Event
	 * 		ex1. add | dbEventAdd(this, "LoginType", 1, "Guest");
	 * 		ex2. delete | dbEventAdd(this, "LoginType", 0, "-");
	 */
	public static void dbEventAdd(Context context,String _eventName ,int _eventStatus ,String _eventValue){
		dbHelper = FMDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	    Cursor  dataC =  null;
	    
	    ContentValues dataCV = new ContentValues();
	    
		    try{
		    	 String QueryStr = "SELECT * FROM " + FMDBHelper._AppInfoStatusTableName +" WHERE EventName==?";
		  	   	 dataC = db.rawQuery(QueryStr, new String[] { String.valueOf(_eventName) });
		  	   	 // The transaction starts after the lookup, so only the write is inside it.
		  	   	 db.beginTransaction();
				 if( dataC.getCount() > 0 )
				 {					 
					 dataCV.put("EventStatus", _eventStatus);
					 dataCV.put("EventValue", _eventValue);
				     dataCV.put("UpdateDT", getLogDate());
				
				     if( db.update(FMDBHelper._AppInfoStatusTableName, dataCV, "EventName=?", new String[] { String.valueOf(_eventName) }) != -1 ){
				           db.setTransactionSuccessful();
				     }
				 }
				 else
				 {
					 dataCV.put("EventName", _eventName); 
					 dataCV.put("EventStatus", _eventStatus);
					 dataCV.put("EventValue", _eventValue);
					 dataCV.put("ChangeDT", getLogDate());
					 
				     if( db.insert(FMDBHelper._AppInfoStatusTableName, null, dataCV) != -1 ){
				     	db.setTransactionSuccessful();
				     }
				 }
			}catch(Exception e)
		    {
				e.printStackTrace();
		    }finally {
				try{
					// Ending without setTransactionSuccessful rolls the write back.
					if (db.inTransaction()) {
					      db.endTransaction();
					    }
					if(dataCV != null){
						dataCV.clear();
					}
					if( dataC != null ){
						dataC.close();
					}
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
	}
	
	/*
	 * Desciption : Select Event
	 * 		ex1. Select By Event Name | dbEventGetJSON(this, "LoginType");
	 * 		result  | {"EventName":"LOGINTYPE","EventStatus":"1","EventValue":"Guest"}
	 */
	public static JSONObject dbEventGetJSON(Context context,String _eventName){
		dbHelper = FMDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		 Cursor  dataC =  null;
		 JSONObject resultJSON = new JSONObject();
		 try
		    {
		     	String QueryStr = "SELECT * FROM " + FMDBHelper._AppInfoStatusTableName +" WHERE EventName==?";
		    	 
		   		 dataC = db.rawQuery(QueryStr, new String[] { String.valueOf(_eventName) });
		   		 if( dataC.getCount() > 0 )
		   		 {
		   			 dataC.moveToFirst();
		   			 for (int i = 0; i < dataC.getCount(); i++) 
					 {					 						 
	   					resultJSON.put("EventName", _eventName); 
	   					// Read as a string, so a stored 1 comes back as "1", while the no-row
	   					// branch puts the integer 0.
	   					resultJSON.put("EventStatus", dataC.getString(2) );
	   					resultJSON.put("EventValue", dataC.getString(3) );

		 				dataC.moveToNext();
		 			 }
		   		 }
		   		 else{		   			
		   			resultJSON.put("EventName", _eventName); 
		   			resultJSON.put("EventStatus", 0 );
		   			resultJSON.put("EventValue", "-" );
		   		 }
		   		
		    }catch(Exception e)
		    {
				e.printStackTrace();
		    }finally {
		    	if (db.inTransaction()) 
			    {
			        db.endTransaction();
			    }
		    	if( dataC != null ){
		    		dataC.close();
		    	}
		    }
		
		return resultJSON;
	}
	
	/*
	 * Desciption : Select Event
	 * 		ex1. Select By Event Name | dbEventIsVaild(this, "LoginType");
	 * 		result  | true if any matching row has status 1
	 */
	public static boolean dbEventIsVaild(Context context,String _eventName){
		dbHelper = FMDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		 Cursor  dataC =  null;
		 boolean result = false;
		 try
		    {
		     	String QueryStr = "SELECT * FROM " + FMDBHelper._AppInfoStatusTableName +" WHERE EventName==?";
		    	 
		   		 dataC = db.rawQuery(QueryStr, new String[] { String.valueOf(_eventName) });
		   		 if( dataC.getCount() > 0 )
		   		 {
		   			 dataC.moveToFirst();
		   			 for (int i = 0; i < dataC.getCount(); i++) 
					 {					 						 
	   					if ("1".equals(dataC.getString(2)))
	   						result = true;

		 				dataC.moveToNext();
		 			 }
		   		 }
		   		
		    }catch(Exception e)
		    {
				e.printStackTrace();
		    }finally {
		    	if( dataC != null ){
		    		dataC.close();
		    	}
		    }
		
		return result;
	}
	
	/*
	 * Desciption : Select Event
	 * 		ex1. Select By Event Name | dbEventGetValue(this, "LoginType");
	 * 		result  | the EventValue of the last matching row, or null
	 */
	public static String dbEventGetValue(Context context,String _eventName){
		dbHelper = FMDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		 Cursor  dataC =  null;
		 String ResultValue = null;
		 try
		    {
		     	String QueryStr = "SELECT * FROM " + FMDBHelper._AppInfoStatusTableName +" WHERE EventName==?";
		    	 
		   		 dataC = db.rawQuery(QueryStr, new String[] { String.valueOf(_eventName) });
		   		 if( dataC.getCount() > 0 )
		   		 {
		   			 dataC.moveToFirst();
		   			 for (int i = 0; i < dataC.getCount(); i++) 
					 {					 						 
	   					ResultValue =  dataC.getString(3).toString();
		 				dataC.moveToNext();
		 			 }
		   		 }
		   		
		    }catch(Exception e)
		    {
				e.printStackTrace();
		    }finally {
		    	if (db.inTransaction()) 
			    {
			        db.endTransaction();
			    }
		    	if( dataC != null ){
		    		dataC.close();
		    	}
		    }
		
		return ResultValue;
	}
	
	/**
	 * Local time in the default time zone, formatted as year, month and day without separators,
	 * then a 24-hour time.
	 */
	private static String getLogDate (){
		// 建立Calendar物件
		Calendar mCal = Calendar.getInstance();
		// 設定顯示格式
		String dateformat = "yyyyMMdd HH:mm:ss";
		// 透過SimpleDataFormat的 format方法 將 物件轉為字串
		SimpleDateFormat df = new SimpleDateFormat(dateformat); 
		String today = df.format(mCal.getTime());
		
		return today;
	}
}
