/*
 * Keeps news items in a local SQLite table, one row per URL, and reads them back a page at a time
 * ordered by posttime, newest first. Each public method opens the database through the helper and
 * closes it again in finally, so no connection stays open between calls. Failures are logged, or
 * silently dropped in hasUrl, and are never thrown to the caller. insertNews runs hasUrl first,
 * which opens and closes the database before the insert opens it again.
 */
package com.zenbetro.facecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.cloud.model.NewsInfo;

import java.util.ArrayList;

public class NewsDao extends SQLiteOpenHelper {
	final String logTag = "NewsDAO";
	public NewsDao(Context context) {
		 // Raising this schema version makes onUpgrade drop the table, which loses all stored
		 // news.
		 super(context, "news.db", null, 13);//创建数据库
		 
	}

	public void insertNews(NewsInfo news){
		// A URL already present skips the insert, so changes to a stored item must go through
		// updateContent. If the lookup fails, hasUrl returns false and the insert goes ahead.
		if(hasUrl(news.getUrl())){
			return;
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put("title", news.getTitle());
			cv.put("posttime", news.getPosttime()); 
			cv.put("url", news.getUrl()); 
			cv.put("status", news.getStatus());
			cv.put("content", news.getContent());
			
			// Passing "id" as the null-column hack lets an empty row still insert; id is an
			// integer primary key, so SQLite assigns it.
			this.getWritableDatabase().insert("news_info", "id", cv);
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {

			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}
	//更新内容
	public void updateContent(String url,String content) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("content", content); 
			// Every row whose url matches gets the new content; an unknown url changes nothing.
			this.getWritableDatabase().update("news_info", cv, "url=?", new String[]{url}); 
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {

			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}

	public ArrayList<NewsInfo> queryPage(int pageIndex, int pageSize) {
		Cursor cursor = null;
		ArrayList<NewsInfo> arrayList = new ArrayList<NewsInfo>();
		// pageIndex is 1-based: page 3 with size 10 gives skip 20, rows 21 to 30. A pageIndex of 0
		// or below clamps to the first page.
		int skip = (pageIndex - 1) * pageSize;
		if (skip < 0) {
			skip = 0;
		}
		try {
			// posttime is a varchar column, so ordering compares it as text.
			String sql = "select * from news_info order by posttime desc limit " + skip + "," + pageSize;
			cursor = this.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				NewsInfo news = new NewsInfo();
				news.setId(cursor.getInt(cursor.getColumnIndex("id")));
				news.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				news.setPosttime(cursor.getString(cursor.getColumnIndex("posttime")));
				news.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				news.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				news.setContent(cursor.getString(cursor.getColumnIndex("content")));
				
				arrayList.add(news);
			}
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);

		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}

			closeDb();
		}
		return arrayList;
	}

	public boolean hasUrl(String url) {
		Cursor cursor = null;
		boolean rtn = false;
		try {
			String sql = "select id from news_info where url=?";
			cursor = this.getReadableDatabase().rawQuery(sql, new String[]{url});
			// One matching row is enough; the id itself is not read.
			if(cursor.moveToNext()){
				rtn = true;
			}
		} catch (Exception e) {
			 
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDb();
		}
		return rtn;
	}

	private void closeDb(){
		try{
			// Closing the helper's database makes the next getReadableDatabase or
			// getWritableDatabase open a fresh one.
			this.close();
		}catch(Exception e){
			
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(logTag, "NewsDAO onCreate");
		try {
			createTable(db);
		} catch (Exception e) { 
		}
	}
	
	private void createTable(SQLiteDatabase db) {
		String tableSql = "create table if not exists news_info(id integer primary key,title varchar(200),posttime varchar(50),url varchar(255),content text,status integer)";
		 
		db.execSQL(tableSql); 
		Log.v(logTag, "NewsDAO create sucess");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change, up or down the chain, discards all rows and rebuilds the table
		// empty.
		db.execSQL("DROP TABLE IF EXISTS news_info");
		createTable(db);
	}

}
