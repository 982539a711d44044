package com.ixnozo.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands for the phone's contacts provider (com.android.contacts), which Robolectric lacks: raw contacts and their data rows
 * in SQLite, with the columns ContactsContract names (data1.., mimetype, raw_contact_id, display_name from the name row).
 */
public class ContactsStore extends ContentProvider {
	private SQLiteDatabase db;

	public static ContactsStore install() {
		return Robolectric.buildContentProvider(ContactsStore.class).create(ContactsContract.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts(_id integer primary key autoincrement, deleted integer default 0)");
		db.execSQL("create table data(_id integer primary key autoincrement, raw_contact_id integer, mimetype text, data1 text,"
				+ " data2 text, data3 text, data4 text, data5 text, data6 text, data15 blob)");
		db.execSQL("create view v as select d.*, (select n.data2 from data n where n.raw_contact_id = d.raw_contact_id and"
				+ " n.mimetype = 'vnd.android.cursor.item/name') as display_name from data d");
		return true;
	}

	private static boolean raw(Uri uri) {
		return uri.getPathSegments().get(0).equals("raw_contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String where = selection == null ? "1" : "(" + selection + ")";
		if (uri.getPathSegments().contains("phones")) {
			where += " and mimetype = 'vnd.android.cursor.item/phone_v2'";
		}
		return raw(uri) ? db.query("raw_contacts", projection, selection, args, null, null, order)
				: db.query("v", projection, where, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(raw(uri) ? "raw_contacts" : "data", "deleted", values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates the data table whatever the URI, unlike Android's contacts provider, which acts
		// on the table the URI names.
		return db.update("data", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Likewise deletes from the data table only, whatever the URI.
		return db.delete("data", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI; the platform provider gives each contacts URI a MIME type.
		return null;
	}

	/** Each contact's data rows as written ("name mobile phone im... photo"), one a line. */
	public String contacts() {
		StringBuilder out = new StringBuilder();
		try (Cursor c = db.rawQuery("select r._id, (select group_concat(coalesce(d.data1, d.data2, 'photo'), ' ') from data d where"
				+ " d.raw_contact_id = r._id and coalesce(d.data6, '') != 'MyIm' and coalesce(d.data1, d.data2, '-') != '') from raw_contacts r order by r._id", null)) {
			while (c.moveToNext()) {
				out.append(c.getString(1)).append('\n');
			}
		}
		return out.toString();
	}
}
