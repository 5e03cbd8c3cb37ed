/*
 * Stores offline cards in one SQLite table and their face image paths in a second, linked only by
 * the cardnum text, so a card can have several faces. Every method opens the database and closes
 * it in finally, so calls never share an open connection. queryCards reads the matching cards
 * first, then looks up each first face with findFace, which opens and closes the database once per
 * card. Failures are logged and produce empty, null or false results rather than exceptions.
 */
package com.zenbetro.facecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.cloud.model.OfflineCard;

import java.util.ArrayList;

/**
 * 离线卡片 数据库
 * */
public class OfflineCardDao extends SQLiteOpenHelper {
	
	final String logTag = "OfflineCardDAO";
	
	public OfflineCardDao(Context context) {
		
		 // A schema version change makes onUpgrade drop both tables, losing stored cards and
		 // faces.
		 super(context, "offlinecard.db", null, 2);//创建数据库
		 
	}
	// 本地名字 本地电话 
	public boolean insertCard(OfflineCard card){
		// Nothing checks for an existing cardnum, so repeated inserts create several rows with the
		// same card number, and later updates and deletes by cardnum touch all of them. Any thrown
		// error or exception yields false after the finally closes the database.
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", card.getName());
			cv.put("cardnum", card.getCradnum()); 
			cv.put("localname", card.getLocalName()); 
			cv.put("localphone", card.getLocalPhone());
			cv.put("createtime", card.getCreatetime());
			cv.put("status", card.getStatus());
			cv.put("flag", card.getFlag());
			cv.put("content", card.getContent());
			// insert returns -1 when the row was not written.
			return this.getWritableDatabase().insert("offline_card", "id", cv) != -1;
		}  catch (Error e) {
			
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {

			Log.e(logTag, e.getMessage(), e);
		}finally{
			closeDb();
		}
		return false;
	}
	/**
	 * Face rows are appended without checking that the card exists. The lowest id per cardnum, the
	 * first inserted, is the one findFace returns.
	 */
	public void insertFace(String cardNum,String imagePath){
		try {
			ContentValues cv = new ContentValues();
			cv.put("cardnum", cardNum);
			cv.put("face", imagePath); 
			 
			this.getWritableDatabase().insert("card_face", "id", cv);
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}finally{
			closeDb();
		}
	}
	public void updateFlag(String cardNum,int flag ){
		try { 
			ContentValues cv = new ContentValues();
			cv.put("flag", flag); 
			// Applies to every offline_card row with this cardnum; an unknown cardnum changes
			// nothing.
			this.getWritableDatabase().update("offline_card", cv, "cardnum=?", new String[]{cardNum});
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);			 
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}
	public void updateCardContent(String cardNum,String content){
		try { 
			ContentValues cv = new ContentValues();
			cv.put("content", content); 
			this.getWritableDatabase().update("offline_card", cv, "cardnum=?", new String[]{cardNum});
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);			 
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}
	
	public void deleteCard(String cardNum){
		try {
			// Card rows are deleted before face rows, each through a separate getWritableDatabase
			// call. Only Exception is caught here, and close() is called directly rather than
			// through closeDb.
			this.getWritableDatabase().delete("offline_card", "cardnum=?", new String[]{cardNum});
			this.getWritableDatabase().delete("card_face", "cardnum=?", new String[]{cardNum});
		}  catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);			 
		}
		finally{
			close();
		}
	}
	public void updateStatus(String cardNum,int status){
		try { 
			ContentValues cv = new ContentValues();
			cv.put("status", status); 
			this.getWritableDatabase().update("offline_card", cv, "cardnum=?", new String[]{cardNum});
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}
	/**
	 * Paths come back in insertion order by id; the list is empty when the card has no faces or
	 * the query fails.
	 */
	public ArrayList<String> listFaces(String cardNum){
		Cursor cursor = null;
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			String sql = "select * from card_face where cardnum=? order by id";
			cursor = this.getReadableDatabase().rawQuery(sql, new String[]{cardNum});
			while (cursor.moveToNext()) {
				arrayList.add(cursor.getString(cursor.getColumnIndex("face")));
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
	public ArrayList<OfflineCard> queryCards(int statusFilter, int pageIndex, int pageSize) {
		// A null cardNum adds no text filter, so only the status filter and the paging apply.
		return queryCards(null,statusFilter,pageIndex,pageSize);
	}
	// statusFilter -2 / -3 restricts the result to a fixed set of status codes
	public  ArrayList<OfflineCard> queryCards(String cardNum,int statusFilter,int pageIndex, int pageSize) {
		
		Cursor cursor = null;
		ArrayList<OfflineCard> arrayList = new ArrayList<OfflineCard>();
		// pageIndex is 1-based: page 2 with size 20 skips 20 rows. A value of 0 or below clamps to
		// the first page.
		int skip = (pageIndex - 1) * pageSize;
		if (skip < 0) {
			skip = 0;
		}
		try {

			// The always-true (1=1) lets each optional filter be appended with a plain "and".
			String sql = "select * from offline_card where (1=1)"; 
			// Any statusFilter other than -2 or -3 adds no status condition, so all statuses are
			// returned.
			if(statusFilter == -2){
				sql = sql+" and status in(-1,1002,9602,9603,9707,9708,9998,9999,9709)";
			}else if(statusFilter == -3){
				sql = sql+" and status in(9601,9701,9702,9703,9704,9705,9706,1011,1010)";
			}
			String[] args = null;
			if(StringUtils.isEmpty(cardNum) == false){
				// Matches an exact card number or any name containing the text, so "12" matches
				// the name "A12B". A % or _ typed by the user acts as a LIKE wildcard.
				sql += " and (cardnum=? or name like ?)";
				args = new String[]{cardNum, "%" + cardNum + "%"};
			} 
			// createtime is stored numeric and read with getLong, so the order is numeric, latest
			// first.
			sql += " order by createtime desc limit "+ skip + "," + pageSize;
			cursor = this.getReadableDatabase().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				OfflineCard fi = new OfflineCard();
				fi.setId(cursor.getInt(cursor.getColumnIndex("id")));
				fi.setCradnum(cursor.getString(cursor.getColumnIndex("cardnum")));
				fi.setName(cursor.getString(cursor.getColumnIndex("name")));
				fi.setCreatetime(cursor.getLong(cursor.getColumnIndex("createtime")));
				fi.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				fi.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
				fi.setLocalName(cursor.getString(cursor.getColumnIndex("localname")));
				fi.setLocalPhone(cursor.getString(cursor.getColumnIndex("localphone")));
				fi.setContent(cursor.getString(cursor.getColumnIndex("content")));
				arrayList.add(fi);
			}
			// Faces are read once the cards are, as findFace closes the database.
			for (OfflineCard fi : arrayList) {
				fi.setFace(findFace(fi.getCradnum()));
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
	public String findFace(String cardNum) {
		Cursor cursor = null;
		String filePath = null;
		
		try {
			// Ordering by id with limit 1 picks the earliest stored face. The result is null when
			// there is none or the query fails.
			String sql = "select * from card_face where cardnum=? order by id limit 1";
			cursor = this.getReadableDatabase().rawQuery(sql, new String[]{cardNum});
			
			if (cursor.moveToNext()) {
				filePath = cursor.getString(cursor.getColumnIndex("face"));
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
		return filePath;
	}
	
	
	private void closeDb(){
		try{
			// Any exception from close is swallowed so that it cannot replace the result or
			// exception of the calling method.
			this.close();
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(logTag, "OfflineCardDAO onCreate");
		try {
			createTables(db);
		} catch (Exception e) { 
		}
	}
	
	private void createTables(SQLiteDatabase db) {
		String cardTableSql = "create table if not exists offline_card(id integer primary key,name varchar(200),cardnum varchar(50),localname varchar(200),localphone varchar(50),createtime numeric,content text,flag integer,status integer)";
		// card_face has no foreign key, so its rows stay tied to a card only by matching cardnum
		// text.
		String faceImagesTableSql = "create table if not exists card_face(id integer primary key,cardnum varchar(50),face text)";
		db.execSQL(cardTableSql);
		db.execSQL(faceImagesTableSql); 
		Log.v(logTag, "OfflineCardDAO create sucess");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped before createTables rebuilds them, so an upgrade starts with no
		// cards and no faces.
		db.execSQL("DROP TABLE IF EXISTS offline_card");
		db.execSQL("DROP TABLE IF EXISTS card_face");
		createTables(db);
	}

}
