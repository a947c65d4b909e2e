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

    static int XXoneTimeOnly = 0;

    VideoView videoview;
    SeekBar All_seekbar_vplay, volumebar, All_brightbar;
    View XXmusic_controls, rel_bar;
    ImageView All_open_pop_up_video, All_play_btn, All_pause_btn, All_playbutton;
    TextView video_title, All_current_position, XXdurationss, All_scroll_position;
    Handler XXdurationHandler = new Handler();
    Cursor videocursor;
    int video_column_index, XXduration;
    // All_current is the 0-based row of XXfilename among the device's videos, All_count their number.
    int All_current, All_count;
    String XXfilename, videoDisplayName, durations;
    double XXfinalTime, timeElapsed;
    boolean All_played, XX_aa;
    MediaFile All_ediaFile = new MediaFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xxactivity_video_view);
        VideoActivityHolder.videoviewactivity = this;

        videoview = findViewById(R.id.videoview);
        All_seekbar_vplay = findViewById(R.id.All_seekbar_vplay);
        volumebar = findViewById(R.id.volumebar);
        All_brightbar = findViewById(R.id.All_brightbar);
        XXmusic_controls = findViewById(R.id.XXmusic_controls);
        rel_bar = findViewById(R.id.rel_bar);
        All_open_pop_up_video = findViewById(R.id.All_open_pop_up_video);
        All_play_btn = findViewById(R.id.All_play_btn);
        All_pause_btn = findViewById(R.id.All_pause_btn);
        All_playbutton = findViewById(R.id.All_playbutton);
        video_title = findViewById(R.id.video_title);
        All_current_position = findViewById(R.id.All_current_position);
        XXdurationss = findViewById(R.id.XXdurationss);
        All_scroll_position = findViewById(R.id.All_scroll_position);

        Intent intent = getIntent();
        XXfilename = intent.getStringExtra("videofilename");
        videoDisplayName = intent.getStringExtra("VideoDisplayName");
        durations = intent.getStringExtra("durations");
        All_ediaFile.setPath(XXfilename);
        video_title.setText(videoDisplayName);
        XXdurationss.setText(durations);

        // Finds this file's row among the device's videos; its duration sets the seek bar's range.
        videocursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
        if (videocursor != null) {
            All_count = videocursor.getCount();
            while (videocursor.moveToNext()) {
                if (videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)).equals(XXfilename)) {
                    All_current = videocursor.getPosition();
                    XXfinalTime = videocursor.getDouble(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    break;
                }
            }
            videocursor.close();
        }
        All_seekbar_vplay.setMax((int) XXfinalTime);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumebar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumebar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        All_brightbar.setMax(255);
        All_brightbar.setProgress(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255));
        volumebar.setOnSeekBarChangeListener(this);
        All_brightbar.setOnSeekBarChangeListener(this);
        All_seekbar_vplay.setOnSeekBarChangeListener(this);

        videoview.setVideoPath(XXfilename);
        videoview.seekTo(intent.getIntExtra("START_FROM", 0));
        videoview.start();
        XXdurationHandler.postDelayed(updateSeekBarTime, 100);
        XXmusic_controls.postDelayed(All_hideScreenControllsRunnable, 3000);

        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoview.start();
                All_playbutton.setVisibility(View.GONE);
                All_play_btn.setVisibility(View.INVISIBLE);
                All_pause_btn.setVisibility(View.VISIBLE);
            }
        };
        All_play_btn.setOnClickListener(playListener);
        All_playbutton.setOnClickListener(playListener);
        All_pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoview.pause();
                All_play_btn.setVisibility(View.VISIBLE);
                All_pause_btn.setVisibility(View.GONE);
                All_playbutton.setVisibility(View.VISIBLE);
            }
        });

        // A tap on the video shows the hidden controls again, and they hide 3 s later.
        videoview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XXmusic_controls.removeCallbacks(All_hideScreenControllsRunnable);
                XXmusic_controls.setVisibility(View.VISIBLE);
                rel_bar.setVisibility(View.VISIBLE);
                XXmusic_controls.postDelayed(All_hideScreenControllsRunnable, 3000);
            }
        });

        // Hands the video to the floating window and closes, so one window plays at a time.
        All_open_pop_up_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent service = new Intent(XXVideoViewActivity.this, XXFloatingViewService.class);
                service.putExtra("VIDEO_PATH", XXfilename);
                service.putExtra("VideoDisplayName", videoDisplayName);
                service.putExtra("START_FROM", videoview.getCurrentPosition());
                service.putExtra("durations", durations);
                startService(service);
                videoview.pause();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        All_ediaFile.setResumePosition(videoview.getCurrentPosition());
        ResumePositionStore.setResumePositionByPath(this, All_ediaFile);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a user's drag acts, so updateSeekBarTime's own setProgress calls seek nothing.
        if (!fromUser) {
            return;
        }
        if (seekBar == volumebar) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else if (seekBar == All_brightbar) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = progress / 255f;
            getWindow().setAttributes(attributes);
        } else {
            videoview.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy keeps one update pending, also when the service posts this.
            XXdurationHandler.removeCallbacks(updateSeekBarTime);
            timeElapsed = videoview.getCurrentPosition();
            All_seekbar_vplay.setProgress((int) timeElapsed);
            int time = (int) timeElapsed;
            All_current_position.setText(time >= 3600000
                    ? String.format("%02d:%02d:%02d", time / 3600000, (time % 3600000) / 60000, (time % 60000) / 1000)
                    : String.format("%02d:%02d", (time % 3600000) / 60000, (time % 60000) / 1000));
            XXdurationHandler.postDelayed(this, 100);
        }
    };

    Runnable All_hideScreenControllsRunnable = new Runnable() {
        @Override
        public void run() {
            XXmusic_controls.setVisibility(View.GONE);
            rel_bar.setVisibility(View.GONE);
        }
    };
}
