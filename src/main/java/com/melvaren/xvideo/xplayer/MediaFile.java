/*
 * Pairs a video's file path with a resume position in milliseconds; the full-screen player fills
 * it in onPause and ResumePositionStore saves it under the path.
 */
package com.melvaren.xvideo.xplayer;

/**
 * A video file's path and the position (ms) that playback resumes from.
 */
public class MediaFile {

    private String path;
    private int resumePosition;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public void setResumePosition(int resumePosition) {
        this.resumePosition = resumePosition;
    }
}
