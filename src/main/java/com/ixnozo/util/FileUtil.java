package com.ixnozo.util;

import android.content.Context;

import com.ixnozo.Activity.MyApplication;
import com.ixnozo.common.Define;

import java.io.File;

/**
 * The update download folder. It lies in the app's external files directory, which the
 * FileProvider's external path covers, so the installer can be given the APK.
 */
public class FileUtil {

    public static boolean isDeleteFileSucess = false;
    public static boolean isCreateFileSucess = false;

    /** The APK file (Define.UPDATE_SAVENAME) inside the folder made by createFile. */
    public static File updateFile;

    /**
     * Deletes the folder and everything in it; isDeleteFileSucess tells whether it is gone.
     */
    public static void deleteFile(String dir) {
        File folder = getFolder(dir);
        if (folder == null) {
            isDeleteFileSucess = false;
            return;
        }
        deleteRecursively(folder);
        isDeleteFileSucess = !folder.exists();
    }

    /**
     * Makes the folder and points updateFile into it; isCreateFileSucess is false when there is
     * no usable storage.
     */
    public static void createFile(String dir) {
        File folder = getFolder(dir);
        if (folder == null) {
            isCreateFileSucess = false;
            return;
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        isCreateFileSucess = folder.isDirectory();
        if (isCreateFileSucess) {
            updateFile = new File(folder, Define.UPDATE_SAVENAME);
        }
    }

    private static File getFolder(String dir) {
        Context context = MyApplication.mContext;
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        return new File(base, dir);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
