/*
 * In-memory content provider for the tests, holding three videos with paths, names, sizes and
 * durations. The activity tests register it under MediaStore.AUTHORITY, so the activity's query on
 * EXTERNAL_CONTENT_URI reaches it. Each query returns a new cursor from the table, so closing one
 * cursor leaves later queries working. The rows keep insertion order, so a, b and c are rows 0, 1
 * and 2.
 */
package com.melvaren.xvideo.xplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stands in for the device's media provider: three videos in an in-memory database, a fresh cursor
 * per query that, like the device's, can't be read once closed.
 */
public class TestVideoProvider extends ContentProvider {

    /**
     * Package-visible, so the tests refer to the rows as A, B and C.
     */
    static final String[] PATHS = {"/sdcard/Movies/a.mp4", "/sdcard/Movies/b.mp4", "/sdcard/Movies/c.mp4"};
    /**
     * Durations in ms that match the tests' duration strings: 95000 is 01:35, 125000 is 02:05 and
     * 3725000 is 01:02:05.
     */
    private static final int[] DURATIONS = {95000, 125000, 3725000};

    private SQLiteDatabase database;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored, so every URI reads the same "video" table with the caller's
        // projection, filter and order.
        return database.query("video", projection, selection, args, null, null, order);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which starts empty for each provider instance.
        database = SQLiteDatabase.create(null);
        // The column names are the values of the MediaStore.Video.Media constants used below and
        // in the activity's query.
        database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, duration INTEGER)");
        for (int i = 0; i < PATHS.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, PATHS[i]);
            // The display name is the last path segment; for example, "/sdcard/Movies/b.mp4" gives
            // "b.mp4".
            values.put(MediaStore.Video.Media.DISPLAY_NAME, PATHS[i].substring(PATHS[i].lastIndexOf('/') + 1));
            values.put(MediaStore.Video.Media.SIZE, (i + 1) * 1000);
            values.put(MediaStore.Video.Media.DURATION, DURATIONS[i]);
            database.insert("video", null, values);
        }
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
