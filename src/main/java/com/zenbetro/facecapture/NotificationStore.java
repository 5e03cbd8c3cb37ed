/*
 * Keeps received push messages in an SQLite table named notification, in notification.db at schema
 * version 1. getInstance hands out one store per application context, and save, getNotifications
 * and clearAll are synchronized on it so they never overlap. Each of those three calls closes the
 * helper in its finally block, so every call opens the database again. onCreate builds the table
 * and onUpgrade drops and rebuilds it. Failures are logged rather than thrown, so callers get an
 * unchanged notification or an empty or partial list.
 */
package com.zenbetro.facecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.cloud.model.XGNotification;

import java.util.LinkedList;

/**
 * 推送消息 数据库: the received push messages, kept for the message history page.
 * */
public class NotificationStore extends SQLiteOpenHelper {

	final String logTag = "NotificationStore";

	private static NotificationStore instance;

	private final Context appContext;

	private NotificationStore(Context context) {
		 super(context, "notification.db", null, 1);//创建数据库
		 this.appContext = context;
	}

	/**
	 * One store per application context; a new application context gets a new store.
	 */
	public static synchronized NotificationStore getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Application contexts are compared by identity, so a different one replaces the shared
		// instance instead of reusing it.
		if (instance == null || instance.appContext != appContext) {
			instance = new NotificationStore(appContext);
		}
		return instance;
	}

	/**
	 * Inserts the message and sets its id to the new row id.
	 */
	public synchronized void save(XGNotification notification){
		try {
			ContentValues cv = new ContentValues();
			cv.put("msg_id", notification.getMsg_id());
			cv.put("title", notification.getTitle());
			cv.put("content", notification.getContent());
			cv.put("activity", notification.getActivity());
			cv.put("action_type", notification.getNotificationActionType());
			cv.put("update_time", notification.getUpdate_time());
			cv.put("custom_content", notification.getCustom_content());
			// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the
			// notification's id becomes -1 in that case; "id" is only the column filled with null
			// if cv were empty.
			long id = this.getWritableDatabase().insert("notification", "id", cv);
			notification.setId((int) id);
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}finally{
			// Closing after every call means the next call reopens the database file.
			closeDb();
		}
	}

	/**
	 * Newest first: start rows are skipped, then at most count rows come back. The third argument
	 * is not used (the page passes null).
	 */
	public synchronized LinkedList<XGNotification> getNotifications(int start, int count, String unused) {
		Cursor cursor = null;
		LinkedList<XGNotification> list = new LinkedList<XGNotification>();
		try {
			// LIMIT takes offset, then count: start 20 and count 10 return the 21st to 30th newest
			// rows, since id grows with each insert.
			cursor = this.getReadableDatabase().rawQuery("select * from notification order by id desc limit ?,?",
					new String[]{String.valueOf(start), String.valueOf(count)});
			while (cursor.moveToNext()) {
				XGNotification n = new XGNotification();
				n.setId(cursor.getInt(cursor.getColumnIndex("id")));
				n.setMsg_id(cursor.getLong(cursor.getColumnIndex("msg_id")));
				n.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				n.setContent(cursor.getString(cursor.getColumnIndex("content")));
				n.setActivity(cursor.getString(cursor.getColumnIndex("activity")));
				n.setNotificationActionType(cursor.getInt(cursor.getColumnIndex("action_type")));
				n.setUpdate_time(cursor.getString(cursor.getColumnIndex("update_time")));
				n.setCustom_content(cursor.getString(cursor.getColumnIndex("custom_content")));
				list.add(n);
			}
		}  catch (Error e) {
			// Rows read before a failure stay in the list, so a partial page comes back.
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDb();
		}
		return list;
	}

	public synchronized void clearAll(){
		try {
			// A null where clause deletes every row.
			this.getWritableDatabase().delete("notification", null, null);
		}  catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}

	private void closeDb(){
		try{
			// Errors from closing are ignored, so a failed close never hides the result of the
			// call.
			this.close();
		}catch(Exception e){

		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL("create table if not exists notification(id integer primary key,msg_id integer,title varchar(200),content text,activity varchar(255),action_type integer,update_time varchar(50),custom_content text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so every stored message is lost.
		db.execSQL("DROP TABLE IF EXISTS notification");
		createTable(db);
	}

}
