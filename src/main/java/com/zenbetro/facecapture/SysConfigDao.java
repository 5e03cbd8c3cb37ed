/*
 * Stores app settings as rows of topic, key, value and flag in one SQLite table, reading and
 * writing them by itemkey. onCreate builds the table with default rows, and onUpgrade resets the
 * four flag 1 defaults by deleting and reinserting them while leaving other rows in place.
 * saveConfig chooses between insertConfig and updateConfig after a getConfig lookup, and
 * getBoolean and getInt convert the string from getConfigValue. Each read and write method closes
 * the helper afterwards, so every call opens the database anew.
 */
package com.zenbetro.facecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.cloud.model.SysConfig;

public class SysConfigDao extends SQLiteOpenHelper {
	final String tag = "SysConfigDAO";

	public SysConfigDao(Context context) {
		// Version 10: opening a database made with a lower version runs onUpgrade, and a new
		// database runs onCreate.
		super(context, "appconfig.db", null, 10);
	}

	private void createSchema(SQLiteDatabase db) {
		// 系统参数表
		String createSql = "create table if not exists sys_config(id integer primary key,topic varchar(200),itemkey varchar(200),itemvalue varchar(200),flag integer)";
		String insertSql = "";
		db.execSQL(createSql);
		Log.v(tag, "SysConfigDAO create sucess");

		// The first three rows get the fixed ids 8, 9 and 10; the later rows leave id out, so
		// SQLite assigns one above the highest existing id.
		insertSql = "insert into sys_config(id,topic,itemkey,itemvalue,flag) values(8,'是否保存登录信息','SAVE_LOGIN','true',0)";
		db.execSQL(insertSql);

		insertSql = "insert into sys_config(id,topic,itemkey,itemvalue,flag) values(9,'开发服务器地址','DEBUG_SERVER_HOST','192.168.12.109',0)";
		db.execSQL(insertSql);


		insertSql = "insert into sys_config(id,topic,itemkey,itemvalue,flag) values(10,'开发服务端口','DEBUG_SERVER_PORT','80',0)";
		db.execSQL(insertSql);

		insertSql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('APP_START_FOREGROUND','APP_START_FOREGROUND','true',1)";
		db.execSQL(insertSql);

		//app有消息弹窗模式
		insertSql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('APP_CAN_SHOW_MESSAGE_POPUP','APP_CAN_SHOW_MESSAGE_POPUP','true',1)";
		db.execSQL(insertSql);

		insertSql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('OPEN_STEP_COUNT','OPEN_STEP_COUNT','true',1)";
		db.execSQL(insertSql);

		insertSql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('ACTIVITY_STEP_PAGE','ACTIVITY_STEP_PAGE','false',1)";
		db.execSQL(insertSql);

	}

	/**
	 * Returns the row with the lowest id when several share the key, or null when none matches or
	 * the query fails; failures are logged.
	 */
	public SysConfig getConfig(String key) {
		String sql = "";
		SysConfig p = null;
		Cursor cursor = null;
		try {
			sql = "itemkey=?";
			cursor = this.getReadableDatabase().query("sys_config", null, sql,
					new String[] { key }, null, null, "id");
			if (cursor.moveToNext()) {
				p = new SysConfig();
				p.id = cursor.getInt(cursor.getColumnIndex("id"));
				p.topic = cursor.getString(cursor.getColumnIndex("topic"));
				p.itemkey = cursor.getString(cursor.getColumnIndex("itemkey"));
				p.itemvalue = cursor.getString(cursor
						.getColumnIndex("itemvalue"));
				p.flag = cursor.getInt(cursor.getColumnIndex("flag"));
			}
		} catch (java.lang.Error error) {
			Log.e(tag, error.getMessage(), error);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeQuietly();
		}
		return p;
	}

	public void updateConfig(SysConfig p) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("topic", p.topic);
			cv.put("itemkey", p.itemkey);
			cv.put("itemvalue", p.itemvalue);
			cv.put("flag", p.flag);
			String sql = "itemkey=?";

			// Rows are matched by p.itemkey, so every row with that key gets the same topic, value
			// and flag.
			this.getWritableDatabase().update("sys_config", cv, sql, new String[] { p.itemkey });
		} catch (java.lang.Error error) {
			Log.e(tag, error.getMessage(), error);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			closeQuietly();
		}
	}

	/**
	 * For an existing key only the value changes, and the stored topic and flag are kept because p
	 * comes from getConfig. For a new key all four given values are inserted.
	 */
	public void saveConfig(String topic, String key, String value, int flag) {
		SysConfig p = getConfig(key);
		if (p == null) {
			p = new SysConfig();
			p.itemkey = key;
			p.itemvalue = value;
			p.flag = flag;
			p.topic = topic;
			insertConfig(p);
		} else {
			p.itemvalue = value;
			updateConfig(p);
		}
	}

	/**
	 * Returns an empty string, not null, when the key is missing or the query fails.
	 */
	public String getConfigValue(String key) {
		String sql = "";
		String value = "";
		Cursor cursor = null;
		try {
			sql = "itemkey=?";
			cursor = this.getReadableDatabase().query("sys_config",
					new String[] { "itemvalue" }, sql, new String[] { key }, null, null, "id");
			if (cursor.moveToNext()) {
				value = cursor.getString(cursor.getColumnIndex("itemvalue"));
			}
		} catch (java.lang.Error error) {
			Log.e(tag, error.getMessage(), error);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeQuietly();
		}
		return value;
	}

	public void insertConfig(SysConfig p) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("topic", p.topic);
			cv.put("itemkey", p.itemkey);
			cv.put("itemvalue", p.itemvalue);
			cv.put("flag", p.flag);
			// id is not set, so SQLite assigns it; a key that is already present gets a second
			// row, which is why saveConfig looks the key up first.
			this.getWritableDatabase().insert("sys_config", "id", cv);
		} catch (java.lang.Error error) {
			Log.e(tag, error.getMessage(), error);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			closeQuietly();
		}
	}

	/**
	 * The check ignores case, so "TRUE" gives true; a missing key, whose value comes back empty,
	 * gives false.
	 */
	public boolean getBoolean(String key) {
		String config = getConfigValue(key);
		return (config != null && config.equalsIgnoreCase("true")) ? true
				: false;
	}

	/**
	 * A missing key yields 0 through the empty string; a value that is not a whole number, such as
	 * "8.5", makes Integer.parseInt throw NumberFormatException.
	 */
	public int getInt(String key) {
		String config = getConfigValue(key);
		int v = 0;
		if (config.trim().length() > 0) {
			v = Integer.parseInt(config);
		}
		return v;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(tag, "SysConfigDAO onCreate");
		try {
			// Any exception from schema creation is discarded, so a failed statement leaves the
			// table with only the rows added before it.
			createSchema(db);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Deleting first keeps each of these keys to a single row after the reinserts below; rows
		// for other keys are untouched.
		String sql = "delete from sys_config where itemkey='APP_START_FOREGROUND'";
		db.execSQL(sql);

		sql = "delete from sys_config where itemkey='APP_CAN_SHOW_MESSAGE_POPUP'";
		db.execSQL(sql);

		sql = "delete from sys_config where itemkey='OPEN_STEP_COUNT'";
		db.execSQL(sql);

		sql = "delete from sys_config where itemkey='ACTIVITY_STEP_PAGE'";
		db.execSQL(sql);

		sql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('APP_START_FOREGROUND','APP_START_FOREGROUND','true',1)";
		db.execSQL(sql);

		//app有消息弹窗模式
		sql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('APP_CAN_SHOW_MESSAGE_POPUP','APP_CAN_SHOW_MESSAGE_POPUP','true',1)";
		db.execSQL(sql);

		sql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('OPEN_STEP_COUNT','OPEN_STEP_COUNT','true',1)";
		db.execSQL(sql);

		sql = "insert into sys_config(topic,itemkey,itemvalue,flag) values('ACTIVITY_STEP_PAGE','ACTIVITY_STEP_PAGE','false',1)";
		db.execSQL(sql);

	}

	/**
	 * Errors from close are ignored so that the finally blocks calling this never throw from it.
	 */
	private void closeQuietly() {
		try {
			close();
		} catch (Exception e) {
		}
	}

}
