/*
 * Saves and reads per-video resume positions in the private "resume_positions" preferences file.
 * The video path itself is the key, so each distinct path has one entry and a later save
 * overwrites it.
 */
package com.melvaren.xvideo.xplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each video's resume position (ms) in SharedPreferences, keyed by the file's path.
 */
public class ResumePositionStore {

    private static final String PREFS_NAME = "resume_positions";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved resume position of the file at path, or 0 when none is kept. */
    public static int getResumePositionByPath(Context context, String path) {
        return prefs(context).getInt(path, 0);
    }

    public static void setResumePositionByPath(Context context, MediaFile mediaFile) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a read right after this call already returns the new position.
        prefs(context).edit().putInt(mediaFile.getPath(), mediaFile.getResumePosition()).apply();
    }
}
