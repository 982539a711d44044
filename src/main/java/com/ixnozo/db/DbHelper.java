/*
 * Keeps two SQLite tables: a history of reviewed TeacherCode values with a last-reviewed
 * timestamp, and a key/value cache. addHistory and addCache first count existing rows and then
 * either update or insert, so each code or key normally has one row, though no unique constraint
 * enforces it. Timestamps are stored as "yyyy-MM-dd HH:mm:ss" strings, whose text order matches
 * time order; selectReviewedHistory relies on this for its descending sort. The static getCache
 * and addCache wrappers open a helper for one call and close it afterward.
 */
package com.ixnozo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbHelper extends SQLiteOpenHelper {
	// 定义数据库相关变量
	public static final String FIELD_ID = "_id";								// ID
	public static final String FIELD_TEACHERCODE = "TeacherCode";				// 老师编号
	public static final String FIELD_TITLE = "Title";							// 老师名称
	public static final String FIELD_REVIEW_DATE = "ModifiedOn";				// 日期
	
	private static final String DATABASE_NAME = "ixnozo";					// 定义数据库名称
	private static final String TABLE_NAME = "reviewedhistory";					// 定义数据库表名
	private static final String TABLE_CACHE = "cache";							// 定义数据库表名
	/**
	 * Any increase runs onUpgrade, which drops both tables along with their rows.
	 */
	private static final int DATABASE_VERSION = 1;								// 定义数据库版本

	public static final String CACHE_FIELD_ID = "id";							// ID
	public static final String CACHE_FIELD_KEY = "key";							// 定义key
	public static final String CACHE_FIELD_VALUE = "value";						// 定义value
	public static final String CACHE_FIELD_CREATED_ON = "createdon";			// 创建时间
	public static final String CACHE_FIELD_MODIFIED_ON = "modifiedon";			// 最后一次修改时间
	
	// 构造函数
	public DbHelper(Context context) {
		// 在SQLiteOpenHelper的子类当中，必须有该构造函数
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file is first created; later schema changes go through
	 * onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表
		String CREATE_TABLE1 = String.format(
				"Create table %s(%s integer primary key autoincrement,"
						+ "%s varchar(50) ," + "%s varchar(50),"
						+ "%s datetime);", TABLE_NAME, FIELD_ID,
				FIELD_TEACHERCODE, FIELD_TITLE, FIELD_REVIEW_DATE);
		db.execSQL(CREATE_TABLE1);
		
		String CREATE_TABLE2 = String.format(
				"Create table %s(%s integer primary key autoincrement,"
						+ "%s varchar(50) ," + "%s text,"
						+ "%s datetime,%s datetime);", TABLE_CACHE, CACHE_FIELD_ID,
						CACHE_FIELD_KEY, CACHE_FIELD_VALUE, CACHE_FIELD_CREATED_ON, CACHE_FIELD_MODIFIED_ON);
		db.execSQL(CREATE_TABLE2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the tables rather than migrating them, so all history and cache rows are lost on a
		// version change.
		db.execSQL(" DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(" DROP TABLE IF EXISTS " + TABLE_CACHE);
		onCreate(db);
	}

	// 查询方法1
	public Cursor selectReviewedHistory() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Sorts newest first; rows from insert() have no ModifiedOn, and because SQLite sorts NULL
		// lowest they come last. The cursor stays open for the caller to close.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				String.format(" %s desc", FIELD_REVIEW_DATE));
		return cursor;
	}

	// 判断某一数据是否存在
	public Boolean ifReviewHistoryExist(String teacherCode) {
		Boolean ifExist = false;
		SQLiteDatabase db = this.getReadableDatabase();
		String QUERY_SQL = String.format(
				"select count(*) from %s where %s = ?", TABLE_NAME,
				FIELD_TEACHERCODE);
		Cursor cursor = db.rawQuery(QUERY_SQL, new String[] { teacherCode });
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		cursor.moveToFirst();
		ifExist = cursor.getInt(0) > 0;
		cursor.close();
		return ifExist;
	}

	public void addHistory(String teacherCode, String title) {
		// For an existing code only the date is refreshed, and the title passed in is not stored.
		if (ifReviewHistoryExist(teacherCode))
			updateHistory(teacherCode);
		else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(FIELD_TITLE, title);
			values.put(FIELD_TEACHERCODE, teacherCode);
			values.put(
					FIELD_REVIEW_DATE,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(System.currentTimeMillis())));
			db.insert(TABLE_NAME, null, values);
		}
	}
	
	// 修改方法
	public void updateHistory(String teacherCode) {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 条件式子
		String[] whereArgs = { teacherCode };
		ContentValues values = new ContentValues();
		values.put(FIELD_REVIEW_DATE,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(System.currentTimeMillis())));
		db.update(TABLE_NAME, values, FIELD_TEACHERCODE + "=?", whereArgs);
	}

	/**
	 * Unlike addHistory, this writes no date and does not check for an existing code, so the same
	 * code can end up in several rows.
	 */
	public long insert(String teacherCode, String title) {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 列值
		ContentValues values = new ContentValues();
		values.put(FIELD_TITLE, title);
		values.put(FIELD_TEACHERCODE, teacherCode);
		// 插入
		return db.insert(TABLE_NAME, null, values);
	}

	// 删除所有方法
	public void deleteAll() {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 删除
		db.delete(TABLE_NAME, null, null);
	}

	// 删除方法
	public void delete(String teacherCode) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { teacherCode };
		db.delete(TABLE_NAME, FIELD_TEACHERCODE + "=?", whereArgs);
	}

	
	/**
	 * Opens and closes a helper for each call, and returns null when the key is absent.
	 */
	public static String getCache(Context context, String key){
		DbHelper dbHelper = new DbHelper(context);
		String value = dbHelper.getCache(key);
		dbHelper.close();
		return value;
	}

	public static void addCache(Context context, String key, String value) {
		DbHelper dbHelper = new DbHelper(context);
		dbHelper.addCache(key, value);
		dbHelper.close();
	}
	
	public String getCache(String key){
		String value = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String QUERY_SQL = String.format(
				"select %s from %s where %s = ?", CACHE_FIELD_VALUE, TABLE_CACHE,
				CACHE_FIELD_KEY);
		Cursor cursor = db.rawQuery(QUERY_SQL, new String[] { key });
		// If a key has several rows, the first row the query returns wins.
		if (cursor.moveToFirst())
			value = cursor.getString(0);
		cursor.close();
		return value;
	}
	
	public void addCache(String key, String value) {
		// Keeps one row per key as long as every cache write goes through this method.
		if (ifCacheExist(key))
			updateCache(key, value);
		else
			insertCache(key, value);
	}

	// 判断某一数据是否存在
	private Boolean ifCacheExist(String key) {
		Boolean ifExist = false;
		SQLiteDatabase db = this.getReadableDatabase();
		String QUERY_SQL = String.format(
				"select count(*) from %s where %s = ?", TABLE_CACHE,
				CACHE_FIELD_KEY);
		Cursor cursor = db.rawQuery(QUERY_SQL, new String[] { key });
		cursor.moveToFirst();
		ifExist = cursor.getInt(0) > 0;
		cursor.close();
		return ifExist;
	}

	private long insertCache(String key, String value) {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 列值
		ContentValues values = new ContentValues();
		values.put(CACHE_FIELD_KEY, key);
		values.put(CACHE_FIELD_VALUE, value);
		// createdon is set only here; updateCache leaves it alone, so it keeps the time of the
		// first insert.
		values.put(CACHE_FIELD_CREATED_ON, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(System.currentTimeMillis())));
		// 插入
		return db.insert(TABLE_CACHE, null, values);
	}

	// 删除所有方法
	public void deleteAllCache() {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 删除
		db.delete(TABLE_CACHE, null, null);
	}

	// 删除方法
	public void deleteCache(String key) {
		// Removes every row with this key.
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { key };
		db.delete(TABLE_CACHE, CACHE_FIELD_KEY + "=?", whereArgs);
	}

	// 修改方法
	public void updateCache(String key, String value) {
		// 获取实例
		SQLiteDatabase db = this.getWritableDatabase();
		// 条件式子
		String[] whereArgs = { key };
		ContentValues values = new ContentValues();
		values.put(CACHE_FIELD_VALUE, value);
		// Changes the value on every row matching the key; nothing is added when the key is
		// absent, which is why callers go through addCache.
		db.update(TABLE_CACHE, values, CACHE_FIELD_KEY + "=?", whereArgs);
	}
}
