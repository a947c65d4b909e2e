/*
 * Plays one local video full-screen with seek, volume and brightness bars, and can hand it to a
 * floating window. onCreate reads the path, title, duration text and start position from the
 * intent, scans the device's video list for this file's row and duration, starts playback, and
 * schedules two main-thread jobs: updateSeekBarTime every 100 ms and hideScreenControlsRunnable
 * after 3 s. onProgressChanged tells the three bars apart by identity and acts only on user drags.
 * onPause stores the current position through ResumePositionStore, and this also runs when the
 * pop-up button finishes the activity.
 */
package com.melvaren.xvideo.xplayer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Full-screen player. It plays videofilename from START_FROM and hands the video to
 * XXFloatingViewService with its pop-up button; when a floating video ends, the service loads the
 * next of the device's videos into this activity through VideoActivityHolder.
 */
public class XXVideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    static int oneTimeOnly = 0;

    VideoView videoview;
    SeekBar seekbar_vplay, volumebar, brightbar;
    View music_controls, rel_bar;
    ImageView open_pop_up_video, play_btn, pause_btn, playbutton;
    TextView video_title, current_position, duration_text, scroll_position;
    /**
     * Created on the thread that builds the activity, so updateSeekBarTime runs on the main
     * thread, where touching views is allowed.
     */
    Handler durationHandler = new Handler();
    Cursor videocursor;
    int video_column_index, duration_column_index;
    // currentIndex is the 0-based row of filename among the device's videos, videoCount their number.
    int currentIndex, videoCount;
    String filename, videoDisplayName, durations;
    /**
     * Both are in milliseconds; finalTime keeps the MediaStore duration and sets the seek bar's
     * maximum.
     */
    double finalTime, timeElapsed;
    boolean played, videoLoaded;
    /**
     * Its path is set once in onCreate, and onPause fills in the position just before each save.
     */
    MediaFile mediaFile = new MediaFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xxactivity_video_view);
        // Registered before anything else, so the holder points at this instance even if a later
        // step fails.
        VideoActivityHolder.videoviewactivity = this;

        videoview = findViewById(R.id.videoview);
        seekbar_vplay = findViewById(R.id.seekbar_vplay);
        volumebar = findViewById(R.id.volumebar);
        brightbar = findViewById(R.id.brightbar);
        music_controls = findViewById(R.id.music_controls);
        rel_bar = findViewById(R.id.rel_bar);
        open_pop_up_video = findViewById(R.id.open_pop_up_video);
        play_btn = findViewById(R.id.play_btn);
        pause_btn = findViewById(R.id.pause_btn);
        playbutton = findViewById(R.id.playbutton);
        video_title = findViewById(R.id.video_title);
        current_position = findViewById(R.id.current_position);
        duration_text = findViewById(R.id.duration_text);
        scroll_position = findViewById(R.id.scroll_position);

        Intent intent = getIntent();
        filename = intent.getStringExtra("videofilename");
        videoDisplayName = intent.getStringExtra("VideoDisplayName");
        durations = intent.getStringExtra("durations");
        mediaFile.setPath(filename);
        video_title.setText(videoDisplayName);
        duration_text.setText(durations);

        // Finds this file's row among the device's videos; its duration sets the seek bar's range.
        videocursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
        if (videocursor != null) {
            // The total number of rows, counted before the scan starts.
            videoCount = videocursor.getCount();
            while (videocursor.moveToNext()) {
                // The DATA path must equal filename exactly. When no row matches, currentIndex
                // stays 0 and finalTime stays 0.
                if (videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)).equals(filename)) {
                    // The 0-based position of the first matching row in the provider's default
                    // order.
                    currentIndex = videocursor.getPosition();
                    finalTime = videocursor.getDouble(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    break;
                }
            }
            // Runs whether or not a row matched. After this, videocursor can't be read until a new
            // query replaces it.
            videocursor.close();
        }
        // The double is truncated to int; with a 125000 ms video the bar runs 0 to 125000, and
        // with no matching row the maximum is 0.
        seekbar_vplay.setMax((int) finalTime);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The volume bar covers the music stream's full range, from 0 to the device's maximum.
        volumebar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumebar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        brightbar.setMax(255);
        // Falls back to 255, full brightness, when the system setting can't be read.
        brightbar.setProgress(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255));
        volumebar.setOnSeekBarChangeListener(this);
        brightbar.setOnSeekBarChangeListener(this);
        seekbar_vplay.setOnSeekBarChangeListener(this);

        // The path is set before seeking, so START_FROM (default 0) applies to this video.
        videoview.setVideoPath(filename);
        videoview.seekTo(intent.getIntExtra("START_FROM", 0));
        videoview.start();
        // The first refresh runs after 100 ms, and each run posts the next one.
        durationHandler.postDelayed(updateSeekBarTime, 100);
        // Posted on music_controls, so the tap listener can cancel it through the same view.
        music_controls.postDelayed(hideScreenControlsRunnable, 3000);

        // play_btn and the large playbutton share this listener, and both hide playbutton once
        // playback resumes.
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoview.start();
                playbutton.setVisibility(View.GONE);
                play_btn.setVisibility(View.INVISIBLE);
                pause_btn.setVisibility(View.VISIBLE);
            }
        };
        play_btn.setOnClickListener(playListener);
        playbutton.setOnClickListener(playListener);
        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoview.pause();
                play_btn.setVisibility(View.VISIBLE);
                pause_btn.setVisibility(View.GONE);
                playbutton.setVisibility(View.VISIBLE);
            }
        });

        // A tap on the video shows the hidden controls again, and they hide 3 s later.
        videoview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                music_controls.removeCallbacks(hideScreenControlsRunnable);
                music_controls.setVisibility(View.VISIBLE);
                rel_bar.setVisibility(View.VISIBLE);
                music_controls.postDelayed(hideScreenControlsRunnable, 3000);
            }
        });

        // Hands the video to the floating window and closes, so one window plays at a time.
        open_pop_up_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent service = new Intent(XXVideoViewActivity.this, XXFloatingViewService.class);
                service.putExtra("VIDEO_PATH", filename);
                service.putExtra("VideoDisplayName", videoDisplayName);
                // Read before the pause below, so the floating window resumes at the exact spot
                // shown here.
                service.putExtra("START_FROM", videoview.getCurrentPosition());
                service.putExtra("durations", durations);
                startService(service);
                videoview.pause();
                // Finishing triggers onPause, which saves this same position under the path.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Taken from the VideoView at pause time; for example, a video sought to 7000 saves 7000
        // under its path.
        mediaFile.setResumePosition(videoview.getCurrentPosition());
        ResumePositionStore.setResumePositionByPath(this, mediaFile);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a user's drag acts, so updateSeekBarTime's own setProgress calls seek nothing.
        if (!fromUser) {
            return;
        }
        // The bars are told apart by identity; anything that isn't the volume or brightness bar is
        // treated as the video seek bar.
        if (seekBar == volumebar) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else if (seekBar == brightbar) {
            // The brightness is set on this window's attributes only, not on the system setting
            // read in onCreate.
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Maps 0–255 onto 0.0–1.0; for example, 51 / 255f = 0.2.
            attributes.screenBrightness = progress / 255f;
            getWindow().setAttributes(attributes);
        } else {
            // The bar's range is the video's duration in ms, so progress is a position in ms.
            videoview.seekTo(progress);
        }
    }

    /**
     * Required by the listener interface; a drag acts only through onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Reposts itself every 100 ms for as long as the activity lives, mirroring the playback
     * position in the seek bar and the clock text.
     */
    Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy keeps one update pending, also when the service posts this.
            durationHandler.removeCallbacks(updateSeekBarTime);
            timeElapsed = videoview.getCurrentPosition();
            seekbar_vplay.setProgress((int) timeElapsed);
            int time = (int) timeElapsed;
            // Hours appear only from one hour on. For 3725000 ms: 3725000 / 3600000 = 1, 125000 /
            // 60000 = 2 and 5000 / 1000 = 5, which gives "01:02:05". For 65000 ms the result is
            // "01:05".
            current_position.setText(time >= 3600000
                    ? String.format("%02d:%02d:%02d", time / 3600000, (time % 3600000) / 60000, (time % 60000) / 1000)
                    : String.format("%02d:%02d", (time % 3600000) / 60000, (time % 60000) / 1000));
            // this is the same object as updateSeekBarTime, so the removeCallbacks at the top of
            // the next run cancels any extra copy.
            durationHandler.postDelayed(this, 100);
        }
    };

    /**
     * Hides both control groups, and a tap on the video shows them again.
     */
    Runnable hideScreenControlsRunnable = new Runnable() {
        @Override
        public void run() {
            music_controls.setVisibility(View.GONE);
            rel_bar.setVisibility(View.GONE);
        }
    };
}
