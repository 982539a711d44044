/*
 * Each data-row kind is a Kind: the MIME type and fixed values that mark the row, plus the extra
 * WHERE clause and arguments that pick it out of one raw contact's rows. selection and
 * selectionArgs turn a Kind into a query on RAW_CONTACT_ID and MIMETYPE. exsit runs that query to
 * test for a row, and update uses it to build a batch operation. insert copies the marks and adds
 * the raw contact id and one value. The public methods only choose the Kind and the data column.
 */
package com.ixnozo.common;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Data rows of one raw contact in the phone's address book: given name, mobile (TYPE_MOBILE),
 * phone (TYPE_WORK), QQ, WeChat, the "MyIm" custom IM row that holds the photo md5, and the
 * photo. insert* writes at once; update* only queues an operation for a later applyBatch.
 * Photos are downloaded here, so call them off the main thread.
 */
@SuppressWarnings("deprecation")
public class ContactUtil {

    private static final String TAG = "ContactUtil";

    private static final String WECHAT_PROTOCOL = "WeChat";
    private static final String MY_IM = "MyIm";

    /** One kind of data row: how to find it and which values mark it. */
    private static class Kind {
        /**
         * When not empty, it starts with " AND " because selection appends it right after the
         * MIMETYPE test.
         */
        final String where;
        /**
         * Must match the ? placeholders in where, in the same order.
         */
        final String[] whereArgs;
        /**
         * Always holds MIMETYPE, which selectionArgs reads as the second query argument.
         */
        final ContentValues marks;

        Kind(String where, String[] whereArgs, ContentValues marks) {
            this.where = where;
            this.whereArgs = whereArgs;
            this.marks = marks;
        }
    }

    private static Kind givenName() {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // An empty where means any StructuredName row of the contact matches.
        return new Kind("", new String[0], marks);
    }

    private static Kind phone(int type) {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        marks.put(Phone.TYPE, type);
        // The type is an int in marks but a string in whereArgs, since query arguments are
        // strings; for TYPE_MOBILE the arguments become rawId, Phone.CONTENT_ITEM_TYPE and
        // String.valueOf(Phone.TYPE_MOBILE).
        return new Kind(" AND " + Phone.TYPE + "=?", new String[]{String.valueOf(type)}, marks);
    }

    private static Kind qq() {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        marks.put(Im.TYPE, Im.TYPE_OTHER);
        marks.put(Im.PROTOCOL, Im.PROTOCOL_QQ);
        // Matched by protocol only: TYPE_OTHER is written on insert but not tested, so a QQ row of
        // any type counts.
        return new Kind(" AND " + Im.PROTOCOL + "=?", new String[]{String.valueOf(Im.PROTOCOL_QQ)}, marks);
    }

    private static Kind weChat() {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        marks.put(Im.TYPE, Im.TYPE_OTHER);
        marks.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
        marks.put(Im.CUSTOM_PROTOCOL, WECHAT_PROTOCOL);
        // WeChat uses PROTOCOL_CUSTOM, so it also has to match on CUSTOM_PROTOCOL; otherwise the
        // MyIm row, which is custom too, would match.
        return new Kind(" AND " + Im.PROTOCOL + "=? AND " + Im.CUSTOM_PROTOCOL + "=?",
                new String[]{String.valueOf(Im.PROTOCOL_CUSTOM), WECHAT_PROTOCOL}, marks);
    }

    private static Kind myIm() {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        marks.put(Im.TYPE, Im.TYPE_CUSTOM);
        marks.put(Im.LABEL, MY_IM);
        marks.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
        marks.put(Im.CUSTOM_PROTOCOL, MY_IM);
        // All four marks are tested, so this row is not confused with the WeChat row or with other
        // custom IM rows.
        return new Kind(" AND " + Im.TYPE + "=? AND " + Im.LABEL + "=? AND " + Im.PROTOCOL + "=? AND "
                + Im.CUSTOM_PROTOCOL + "=?",
                new String[]{String.valueOf(Im.TYPE_CUSTOM), MY_IM, String.valueOf(Im.PROTOCOL_CUSTOM), MY_IM}, marks);
    }

    private static Kind photo() {
        ContentValues marks = new ContentValues();
        marks.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // Only the MIME type is tested, so any photo row of the contact matches, and an update
        // changes every such row.
        return new Kind("", new String[0], marks);
    }

    private static String selection(Kind kind) {
        return Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?" + kind.where;
    }

    private static String[] selectionArgs(String rawId, Kind kind) {
        // The layout is rawId, then the MIME type, then the kind's own arguments; weChat, for
        // example, gives four in all.
        String[] args = new String[2 + kind.whereArgs.length];
        args[0] = rawId;
        args[1] = kind.marks.getAsString(Data.MIMETYPE);
        System.arraycopy(kind.whereArgs, 0, args, 2, kind.whereArgs.length);
        return args;
    }

    private static void insert(Context context, String rawId, Kind kind, String column, String value) {
        // Starts from a copy of the marks, so the inserted row carries the same values that the
        // matching queries test for.
        ContentValues values = new ContentValues(kind.marks);
        // rawId is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
        values.put(Data.RAW_CONTACT_ID, Long.valueOf(rawId));
        values.put(column, value);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    private static boolean exsit(Context context, String rawId, Kind kind) {
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                selection(kind), selectionArgs(rawId, kind), null);
        if (cursor == null) {
            return false;
        }
        try {
            // One matching row is enough; the cursor is closed on both paths.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static void update(String rawId, Kind kind, String column, Object value,
                               ArrayList<ContentProviderOperation> operationList) {
        // Uses the same selection as exsit, so it changes every matching row and changes nothing
        // when none exists; such a row has to be written with insert* instead.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                .withSelection(selection(kind), selectionArgs(rawId, kind));
        // Only this one column is written; the marking values stay as they are.
        builder.withValue(column, value);
        operationList.add(builder.build());
    }

    public static void insertGivenName(Context context, String rawId, String value) {
        insert(context, rawId, givenName(), StructuredName.GIVEN_NAME, value);
    }

    public static void insertMobile(Context context, String rawId, String value) {
        insert(context, rawId, phone(Phone.TYPE_MOBILE), Phone.NUMBER, value);
    }

    public static void insertPhone(Context context, String rawId, String value) {
        insert(context, rawId, phone(Phone.TYPE_WORK), Phone.NUMBER, value);
    }

    public static void insertQq(Context context, String rawId, String value) {
        insert(context, rawId, qq(), Im.DATA, value);
    }

    public static void insertWeChat(Context context, String rawId, String value) {
        insert(context, rawId, weChat(), Im.DATA, value);
    }

    public static void insertMyIm(Context context, String rawId, String value) {
        insert(context, rawId, myIm(), Im.DATA, value);
    }

    /**
     * Downloads the picture at the url and stores it as the contact's photo; nothing is written
     * when the download fails.
     */
    public static void insertPhoto(Context context, String rawId, String url) {
        // The download blocks the calling thread.
        byte[] picture = download(url);
        if (picture == null) {
            return;
        }
        ContentValues values = new ContentValues(photo().marks);
        values.put(Data.RAW_CONTACT_ID, Long.valueOf(rawId));
        values.put(Photo.PHOTO, picture);
        context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    public static boolean exsitGivenName(Context context, String rawId) {
        return exsit(context, rawId, givenName());
    }

    public static boolean exsitMobile(Context context, String rawId) {
        return exsit(context, rawId, phone(Phone.TYPE_MOBILE));
    }

    public static boolean exsitPhone(Context context, String rawId) {
        return exsit(context, rawId, phone(Phone.TYPE_WORK));
    }

    public static boolean exsitQq(Context context, String rawId) {
        return exsit(context, rawId, qq());
    }

    public static boolean exsitWeChat(Context context, String rawId) {
        return exsit(context, rawId, weChat());
    }

    public static boolean exsitMyIm(Context context, String rawId) {
        return exsit(context, rawId, myIm());
    }

    public static boolean exsitPhoto(Context context, String rawId) {
        return exsit(context, rawId, photo());
    }

    public static void updateGivenName(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, givenName(), StructuredName.GIVEN_NAME, value, operationList);
    }

    public static void updateMobile(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, phone(Phone.TYPE_MOBILE), Phone.NUMBER, value, operationList);
    }

    public static void updatePhone(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, phone(Phone.TYPE_WORK), Phone.NUMBER, value, operationList);
    }

    public static void updateQq(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, qq(), Im.DATA, value, operationList);
    }

    public static void updateWeChat(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, weChat(), Im.DATA, value, operationList);
    }

    public static void updateMyIm(String rawId, String value, ArrayList<ContentProviderOperation> operationList) {
        update(rawId, myIm(), Im.DATA, value, operationList);
    }

    /**
     * Downloads the picture now and queues the photo update; nothing is queued when the download
     * fails.
     */
    public static void updatePhoto(Context context, String rawId, String url,
                                   ArrayList<ContentProviderOperation> operationList) {
        byte[] picture = download(url);
        if (picture == null) {
            return;
        }
        update(rawId, photo(), Photo.PHOTO, picture, operationList);
    }

    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 10 s, so a stalled server ends in an IOException, which is logged
            // and yields null.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // A status other than 200 yields null, the same as an empty body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // An empty body gives null, so callers write nothing.
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            Log.e(TAG, "photo download failed: " + url, e);
            return null;
        } finally {
            // The stream and connection are closed on every path, including the early return on a
            // bad status.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
