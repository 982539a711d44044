/*
 * Turns a picked file or content URI into a local path that ordinary file APIs can open. getPath
 * checks the scheme and prefers the provider's DATA column when it names a readable file;
 * otherwise it falls back to copyToCache, which streams the content into a cache subfolder.
 * queryColumn serves both steps with a one-column query, and closeQuietly closes the copy's
 * streams.
 */
package com.ixnozo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadUtil {

    /**
     * A readable file path for a picked document: the file itself for file: URIs and for content
     * URIs that name a readable file, otherwise a copy of the content in the app's cache. null
     * when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Providers that do not expose DATA, or that give a path the app cannot read, fall
            // through to the copy.
            String dataPath = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            if (dataPath != null && new File(dataPath).canRead()) {
                return dataPath;
            }
            return copyToCache(context, uri);
        }
        // Any other scheme, such as http, yields null.
        return null;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // Only the first row is read, and an empty cursor gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // The provider has no such column.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.length() == 0) {
            name = "upload";
        }
        // A slash in the display name would turn it into a subfolder path, so it becomes an
        // underscore: for example, "a/b.pdf" becomes "a_b.pdf".
        name = name.replace('/', '_');
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        // The millisecond prefix keeps two picks of the same name, such as photo.jpg, in separate
        // files, so the second does not overwrite the first.
        File target = new File(dir, System.currentTimeMillis() + "_" + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is removed so that no truncated file is left behind for a later
            // upload.
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
