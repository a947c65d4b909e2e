/*
 * Static slot for the most recently created full-screen player, overwritten in each onCreate.
 */
package com.melvaren.xvideo.xplayer;

/**
 * Holds the running XXVideoViewActivity, so that XXFloatingViewService can load the next video
 * into it when a floating video ends.
 */
public class VideoActivityHolder {

    public static XXVideoViewActivity videoviewactivity;
}
