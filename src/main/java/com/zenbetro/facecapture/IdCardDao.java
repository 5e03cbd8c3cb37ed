package com.zenbetro.facecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.cloud.model.IDCard;

import java.util.ArrayList;

/**
 * 身份证 数据库: the ID cards checked on this device, one row per card number.
 * */
public class IdCardDao extends SQLiteOpenHelper {

	final String logTag = "IdCardDAO";

	public IdCardDao(Context context) {

		 super(context, "idcard.db", null, 1);//创建数据库

	}

	/**
	 * A card number already stored gets the new values, so the list keeps one row per person
	 * with the latest server response; any other card is inserted.
	 */
	public void save(IDCard card){
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", card.getName());
			cv.put("cardnum", card.getCradnum());
			cv.put("content", card.getContent());
			cv.put("face", card.getFace());
			cv.put("status", card.getStatus());
			cv.put("createtime", card.getCreatetime());
			SQLiteDatabase db = this.getWritableDatabase();
			if (db.update("id_card", cv, "cardnum=?", new String[]{card.getCradnum()}) == 0) {
				db.insert("id_card", "id", cv);
			}
		}  catch (Error e) {
			Log.e(logTag, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}finally{
			closeDb();
		}
	}

	public void deleteByNum(String cardNum){
		try {
			this.getWritableDatabase().delete("id_card", "cardnum=?", new String[]{cardNum});
		}  catch (Exception e) {
			Log.e(logTag, e.getMessage(), e);
		}
		finally{
			closeDb();
		}
	}

	/**
	 * status -1 lists every card, any other value only the cards with that status. Page numbers
	 * start at 1 as in OfflineCardDao; values below 1 give the first page. Newest createtime first.
	 */
	public ArrayList<IDCard> query(int status, int pageIndex, int pageSize) {
		Cursor cursor = null;
		ArrayList<IDCard> arrayList = new ArrayList<IDCard>();
		int skip = (pageIndex - 1) * pageSize;
		if (skip < 0) {
			skip = 0;
		}
		try {
			String sql = "select * from id_card";
			ArrayList<String> args = new ArrayList<String>();
			if (status != -1) {
				sql += " where status=?";
				args.add(String.valueOf(status));
			}
			sql += " order by createtime desc limit ?,?";
			args.add(String.valueOf(skip));
			args.add(String.valueOf(pageSize));
			cursor = this.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
			while (cursor.moveToNext()) {
				IDCard card = new IDCard();
				card.setId(cursor.getInt(cursor.getColumnIndex("id")));
				card.setName(cursor.getString(cursor.getColumnIndex("name")));
				card.setCradnum(cursor.getString(cursor.getColumnIndex("cardnum")));
				card.setContent(cursor.getString(cursor.getColumnIndex("content")));
				card.setFace(cursor.getString(cursor.getColumnIndex("face")));
				card.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				card.setCreatetime(cursor.getLong(cursor.getColumnIndex("createtime")));
				arrayList.add(card);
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

	private void closeDb(){
		try{
			this.close();
		}catch(Exception e){

		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(logTag, "IdCardDAO onCreate");
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		String cardTableSql = "create table if not exists id_card(id integer primary key,name varchar(200),cardnum varchar(50),content text,face text,status integer,createtime numeric)";
		db.execSQL(cardTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS id_card");
		createTable(db);
	}

}
