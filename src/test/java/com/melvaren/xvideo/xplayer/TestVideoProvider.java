package com.melvaren.xvideo.xplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Stands in for the device's media provider: three videos, a fresh cursor per query. */
public class TestVideoProvider extends ContentProvider {

    static final String[] PATHS = {"/sdcard/Movies/a.mp4", "/sdcard/Movies/b.mp4", "/sdcard/Movies/c.mp4"};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION});
        cursor.addRow(new Object[]{1, PATHS[0], "a.mp4", 1000, 95000});
        cursor.addRow(new Object[]{2, PATHS[1], "b.mp4", 2000, 125000});
        cursor.addRow(new Object[]{3, PATHS[2], "c.mp4", 3000, 3725000});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
