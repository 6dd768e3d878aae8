package com.meldelia.devices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the package installer a downloaded APK by a content uri, whose path is the file's path:
 * content://(package name).apk/(file path). Not exported; the installer reads it only through the
 * read permission that updateAppApk's intent grants.
 */
public class ApkProvider extends ContentProvider {
    /**
     * The authority is the package name with this suffix.
     */
    public static final String AUTHORITY_SUFFIX = ".apk";

    @Override
    public boolean onCreate() {
        // Holds no state, so there is nothing to set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri's path is used as the absolute file path. The mode is ignored, and the file
        // always opens read-only.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The package archive type, so the installer accepts the file.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only files are served. Query, insert, delete and update do nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
