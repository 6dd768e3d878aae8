/*
 * Replacement for the APK expansion downloader library (no registry serves it): expansion-file names and paths
 * by the convention main|patch.<version>.<package>.obb in shared storage's Android/obb/<package>.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** getFileStatus: the file can be read. */
    public static final int FILE_READABLE = 0;
    /** getFileStatus: there is no such file. */
    public static final int FILE_MISSING = 1;
    /** getFileStatus: the file is there but cannot be read. */
    public static final int FILE_UNREADABLE = 2;

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static int getFileStatus(Context c, String fileName) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return FILE_MISSING;
        }
        return file.canRead() ? FILE_READABLE : FILE_UNREADABLE;
    }
}
