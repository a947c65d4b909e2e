/*
 * Plays a video in a draggable overlay window with play/pause, a seek bar, a close button and a
 * button that reopens the video in XXVideoViewActivity. onStartCommand reads the path, display
 * name, start position and preformatted duration from the intent extras, then setupWidget inflates
 * the overlay, adds it to the WindowManager, starts playback and wires the listeners. A
 * self-reposting runnable refreshes the seek bar and elapsed-time text every 100 ms, and single
 * taps toggle the controls, which hide again after 5 s. When the video ends, the completion
 * handler works on the shared activity in VideoActivityHolder.videoviewactivity: it saves a zero
 * resume position and, unless this was the last item, loads the next MediaStore row there through
 * get_video and init_phone_video_grid, starts it, stops this service and fires the activity's
 * open_pop_up_video click.
 */
package com.melvaren.xvideo.xplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class XXFloatingViewService extends Service {

    /**
     * Root of the overlay; assigned in setupWidget, and onDestroy removes it from the window only
     * when it is non-null.
     */
    private View floatingView;
    String videoPath = null;
    String displayName;
    private WindowManager windowManager;
    VideoView videoView;
    TextView leftTimeText, currentTimeText;
    ImageView playPauseButton;
    SeekBar seekBar;
    View controlsContainer;
    /**
     * Start position in milliseconds from the START_FROM extra, or -1 when that extra is absent.
     */
    int startFrom;
    GestureDetector gestureDetector;
    /**
     * Duration text as handed in by the caller; it is shown as is and passed on unchanged when the
     * full player is opened.
     */
    String durations;


    /**
     * Needs videoPath, durations and startFrom from onStartCommand, since it uses them right away
     * to fill the text, load the video and seek.
     */
    @SuppressLint("WrongConstant")

    private void setupWidget() {

        floatingView = LayoutInflater.from(this).inflate(R.layout.xxlayout_floating_widget, null);
        // The window is full width at content height, and FLAG_NOT_FOCUSABLE keeps key input with
        // whatever window lies underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP gravity and x and y at zero, the overlay starts at the top edge, and the drag
        // handler moves it by changing these same offsets.
        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = 0;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        final View expandedContainer = floatingView.findViewById(R.id.expanded_container);
        playPauseButton = floatingView.findViewById(R.id.play_pause_btn);
        leftTimeText = floatingView.findViewById(R.id.left_time);
        leftTimeText.setText(durations);
        currentTimeText = floatingView.findViewById(R.id.current_position);
        controlsContainer = floatingView.findViewById(R.id.music_controls);
        seekBar = floatingView.findViewById(R.id.video_seekbar);
        videoView = floatingView.findViewById(R.id.pop_up_video);
        // Playback starts first and then seeks to startFrom; the seek bar updater runs 100 ms
        // later and keeps posting itself from then on.
        videoView.setVideoPath(videoPath);
        videoView.start();
        videoView.seekTo(startFrom);
        videoView.postDelayed(updateSeekBarRunnable, 100);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon always shows the action the next tap will perform, so pausing shows the
                // play icon and resuming shows the pause icon.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.xxaction_play));
                } else {
                    videoView.start();
                    playPauseButton.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.xxaction_pause));
                }
            }
        });
        // Every step here changes the activity held in VideoActivityHolder rather than this
        // overlay.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Saving zero means a video that played to its end starts from the beginning the
                // next time it is opened.
                VideoActivityHolder.videoviewactivity.mediaFile.setResumePosition(0);

                ResumePositionStore.setResumePositionByPath(VideoActivityHolder.videoviewactivity, VideoActivityHolder.videoviewactivity.mediaFile);
                // On the last item of the list, the activity's controls are set back to a stopped
                // state and nothing new is loaded; the overlay stays open.
                if (VideoActivityHolder.videoviewactivity.currentIndex+1 == VideoActivityHolder.videoviewactivity.videoCount) {
                    VideoActivityHolder.videoviewactivity.play_btn.setVisibility(View.VISIBLE);
                    VideoActivityHolder.videoviewactivity.pause_btn.setVisibility(View.GONE);
                    VideoActivityHolder.videoviewactivity.playbutton.setVisibility(View.VISIBLE);
                    VideoActivityHolder.videoviewactivity.music_controls.post(VideoActivityHolder.videoviewactivity.hideScreenControlsRunnable);
                    } else {

                    VideoActivityHolder.videoviewactivity.videoLoaded = false;

                    if (VideoActivityHolder.videoviewactivity.currentIndex+1 == VideoActivityHolder.videoviewactivity.videoCount) {
                        VideoActivityHolder.videoviewactivity.currentIndex = 0; }
                    else if (VideoActivityHolder.videoviewactivity.currentIndex+1 < VideoActivityHolder.videoviewactivity.videoCount) {
                        VideoActivityHolder.videoviewactivity.currentIndex = VideoActivityHolder.videoviewactivity.currentIndex + 1; }

                    VideoActivityHolder.videoviewactivity.videoview.stopPlayback();
                    // get_video re-queries the cursor, so init_phone_video_grid may reset
                    // currentIndex to the 1-based row of this overlay's videoPath, which equals
                    // the 0-based index of the row after it.
                    get_video(VideoActivityHolder.videoviewactivity.currentIndex);
                    if(XXVideoViewActivity.oneTimeOnly == 0){
                        // finalTime is the duration in milliseconds that get_video read from the
                        // cursor, so progress values and seek positions share one unit.
                        VideoActivityHolder.videoviewactivity.seekbar_vplay.setMax((int) VideoActivityHolder.videoviewactivity.finalTime);
                        XXVideoViewActivity.oneTimeOnly = 1;  }
                    VideoActivityHolder.videoviewactivity.seekbar_vplay.setMax((int) VideoActivityHolder.videoviewactivity.finalTime);
                    VideoActivityHolder.videoviewactivity.playbutton.setVisibility(View.GONE);
                    VideoActivityHolder.videoviewactivity.play_btn.setVisibility(View.INVISIBLE);
                    VideoActivityHolder.videoviewactivity.pause_btn.setVisibility(View.VISIBLE);
                    VideoActivityHolder.videoviewactivity.seekbar_vplay.setVisibility(View.VISIBLE);
                    VideoActivityHolder.videoviewactivity.videoview.setZOrderOnTop(false);

                    // A stored resume position is applied only once per loaded item; played
                    // blocks a second seek until get_video clears it.
                    if ((VideoActivityHolder.videoviewactivity.mediaFile.getResumePosition() > 0) && VideoActivityHolder.videoviewactivity.played == false) {
                        VideoActivityHolder.videoviewactivity.videoview.seekTo(VideoActivityHolder.videoviewactivity.mediaFile.getResumePosition()); VideoActivityHolder.videoviewactivity.played = true; }

                    VideoActivityHolder.videoviewactivity.videoview.start();
                    // The progress is set once from the current position, and the activity's
                    // updateSeekBarTime handler takes over 100 ms later.
                    VideoActivityHolder.videoviewactivity.timeElapsed = VideoActivityHolder.videoviewactivity.videoview.getCurrentPosition();
                    VideoActivityHolder.videoviewactivity.seekbar_vplay.setProgress((int)VideoActivityHolder.videoviewactivity.timeElapsed);
                    VideoActivityHolder.videoviewactivity.durationHandler.postDelayed(VideoActivityHolder.videoviewactivity.updateSeekBarTime, 100);
                    VideoActivityHolder.videoviewactivity.rel_bar.setVisibility(View.VISIBLE);
                    // The activity's on-screen controls hide 3 s after the next video starts.
                    VideoActivityHolder.videoviewactivity.music_controls.postDelayed(VideoActivityHolder.videoviewactivity.hideScreenControlsRunnable, 3000);

                    // stopSelf leads to onDestroy, which removes this overlay, and control then
                    // returns to the activity through the click handler of its open_pop_up_video
                    // view.
                    stopSelf();
                    VideoActivityHolder.videoviewactivity.open_pop_up_video.performClick();
                }
            }
        });



        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the updater's setProgress calls arrive with
                // fromUser false, so they never cause a seek.
                if (videoView != null && fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        videoView.setKeepScreenOn(true);

        ImageView closeButton = floatingView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping the service runs onDestroy, which detaches the overlay view.
                stopSelf();
            }
        });


        ImageView openFullVideo = floatingView.findViewById(R.id.open_full_video);
        openFullVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full player gets the current position as START_FROM, so it continues where
                // the overlay left off; the path goes under the key videofilename.
                Intent intent = new Intent(XXFloatingViewService.this, XXVideoViewActivity.class);
                intent.putExtra("videofilename",videoPath);
                intent.putExtra("durations", durations);
                intent.putExtra("START_FROM",videoView.getCurrentPosition());
                intent.putExtra("VideoDisplayName", displayName);
                intent.putExtra("pos2", "");

                // NEW_TASK is needed because the activity is started from a service context rather
                // than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
            }
        });


        final View mainContainer = floatingView.findViewById(R.id.root_container);

        // Every event goes to gestureDetector first so single taps can toggle the controls; the
        // switch then handles dragging.
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float touchStartRawX;
            private float touchStartRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Saves the window offsets and the finger's screen position at the moment
                        // of touch; later moves are measured from these.
                        initialX = params.x;
                        initialY = params.y;
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        int xDiff = (int) (event.getRawX() - touchStartRawX);
                        int yDiff = (int) (event.getRawY() - touchStartRawY);
                        // A release less than 10 px from the start point counts as a tap;
                        // expandedContainer is shown only when isWidgetMissing returns true.
                        if (xDiff < 10 && yDiff < 10) {
                            if (isWidgetMissing()) {
                                expandedContainer.setVisibility(View.VISIBLE);
                            } else {
                                return true;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used so that moving the window does not shift
                        // the reference point; for example, y of 0, a press at raw 300 and a move
                        // to 450 place the window at y 150.
                        params.x = initialX + (int) (event.getRawX() - touchStartRawX);
                        params.y = initialY + (int) (event.getRawY() - touchStartRawY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                // Actions other than down, up and move return false, leaving the event unconsumed.
                return false;
            }
        });
    }

    private boolean isWidgetMissing() {
        return floatingView == null;
    }

    /**
     * Loads cursor row current into the activity, including path, display name, duration text,
     * finalTime, resume position, title and position texts, and clears played; it does not start
     * playback, which the completion handler does afterwards.
     */
    public void get_video(int current) {
        init_phone_video_grid();
        try{
            // If the DATA column is missing, the stack trace is printed and the earlier
            // video_column_index is kept.
            VideoActivityHolder.videoviewactivity.video_column_index = VideoActivityHolder.videoviewactivity.videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        VideoActivityHolder.videoviewactivity.videocursor.moveToPosition(current);
        VideoActivityHolder.videoviewactivity.filename = VideoActivityHolder.videoviewactivity.videocursor.getString(VideoActivityHolder.videoviewactivity.video_column_index);
        VideoActivityHolder.videoviewactivity.mediaFile.setPath(VideoActivityHolder.videoviewactivity.filename);

        VideoActivityHolder.videoviewactivity.videoDisplayName = VideoActivityHolder.videoviewactivity.videocursor.getString(VideoActivityHolder.videoviewactivity.videocursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
        // video_column_index is reused for DISPLAY_NAME here and for SIZE further down, so after
        // this method it holds the SIZE column index.
        VideoActivityHolder.videoviewactivity.video_column_index = VideoActivityHolder.videoviewactivity.videocursor
                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        VideoActivityHolder.videoviewactivity.videocursor.moveToPosition(current);

        VideoActivityHolder.videoviewactivity.duration_column_index = VideoActivityHolder.videoviewactivity.videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        String formattedDuration;
        // The one duration column is read three ways: as a string, as int milliseconds for
        // formatting, and as a double stored in finalTime for the seek bar maximum.
        VideoActivityHolder.videoviewactivity.durations = VideoActivityHolder.videoviewactivity.videocursor.getString(VideoActivityHolder.videoviewactivity.duration_column_index);
        int timeInMilliseconds = VideoActivityHolder.videoviewactivity.videocursor.getInt(VideoActivityHolder.videoviewactivity.duration_column_index);
        VideoActivityHolder.videoviewactivity.finalTime = VideoActivityHolder.videoviewactivity.videocursor.getDouble(VideoActivityHolder.videoviewactivity.duration_column_index);

        // For example, 3,725,000 ms gives hours 1, minutes 125,000/60,000 = 2 and seconds
        // 5,000/1,000 = 5, so the text is "01:02:05"; 125,000 ms gives "02:05", and hours are not
        // capped.
        int seconds = (timeInMilliseconds % 60000) / 1000;
        int minutes = (timeInMilliseconds % 3600000) / 60000;
        int hours = timeInMilliseconds / 3600000;

        if (hours > 0) {
            formattedDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formattedDuration = String.format("%02d:%02d", minutes, seconds);
        }

        // The raw millisecond string stored just above is replaced by the formatted text.
        VideoActivityHolder.videoviewactivity.durations = formattedDuration;


        VideoActivityHolder.videoviewactivity.videocursor.moveToPosition(current);
        VideoActivityHolder.videoviewactivity.videocursor.getString(VideoActivityHolder.videoviewactivity.video_column_index);
        VideoActivityHolder.videoviewactivity.video_column_index = VideoActivityHolder.videoviewactivity.videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
        VideoActivityHolder.videoviewactivity.videocursor.moveToPosition(current);

        VideoActivityHolder.videoviewactivity.videocursor.moveToPosition(current);


        // The volume and brightness bars are disabled while the new item loads.
        VideoActivityHolder.videoviewactivity.volumebar.setEnabled(false);
        VideoActivityHolder.videoviewactivity.brightbar.setEnabled(false);
        VideoActivityHolder.videoviewactivity.videoLoaded = true;
        VideoActivityHolder.videoviewactivity.videoview.stopPlayback();
        VideoActivityHolder.videoviewactivity.videoview.setVideoPath(VideoActivityHolder.videoviewactivity.filename);
        // The resume position is looked up by file path, so each file keeps its own saved
        // position.
        VideoActivityHolder.videoviewactivity.mediaFile.setResumePosition(ResumePositionStore.getResumePositionByPath(VideoActivityHolder.videoviewactivity, VideoActivityHolder.videoviewactivity.filename));

        // A name without an extension is shown whole.
        int dot = VideoActivityHolder.videoviewactivity.videoDisplayName.lastIndexOf('.');
        // For example, "clip.final.mp4" is shown as "clip.final".
        VideoActivityHolder.videoviewactivity.video_title.setText(dot < 0 ? VideoActivityHolder.videoviewactivity.videoDisplayName : VideoActivityHolder.videoviewactivity.videoDisplayName.substring(0, dot));
        VideoActivityHolder.videoviewactivity.videoview.seekTo(100);
        VideoActivityHolder.videoviewactivity.current_position.setText("00:00");
        VideoActivityHolder.videoviewactivity.duration_text.setText(formattedDuration);
        VideoActivityHolder.videoviewactivity.scroll_position.setText(formattedDuration);
        // Clearing played allows the completion handler to apply the stored resume position once
        // for this item.
        VideoActivityHolder.videoviewactivity.played = false;

    }

    /**
     * Queries every external MediaStore video with five columns, no filter and no sort order,
     * stores the cursor and row count on the activity, then scans for the row whose DATA equals
     * videoPath.
     */
    public void init_phone_video_grid() {
        VideoActivityHolder.videoviewactivity.videocursor = VideoActivityHolder.videoviewactivity.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION}, null, null, null);//STORED IN THE CURSOR
        // videoCount is what the completion handler compares with currentIndex + 1 to detect the
        // last item.
        VideoActivityHolder.videoviewactivity.videoCount = VideoActivityHolder.videoviewactivity.videocursor.getCount(); //NO OF FILES
        // The row counter starts at 1, so a match on the first cursor row sets currentIndex to 1,
        // the second to 2, and so on.
        if (VideoActivityHolder.videoviewactivity.videocursor != null && VideoActivityHolder.videoviewactivity.videoCount > 0) {//IT MEANS FILE EXIST
            int row = 1;
            // The new cursor starts before the first row, so moveToNext visits rows in order; on a
            // match the cursor is left on that row, and get_video repositions it with
            // moveToPosition.
            while (VideoActivityHolder.videoviewactivity.videocursor.moveToNext()) {
                if (VideoActivityHolder.videoviewactivity.videocursor.getString(VideoActivityHolder.videoviewactivity.videocursor.getColumnIndex(MediaStore.Video.Media.DATA)).equals(videoPath)) {
                    VideoActivityHolder.videoviewactivity.currentIndex = row;
                    // the cursor stays open for get_video
                    return;
                }
                row++;
            }
        }

        // The cursor stays open for get_video to read also when no row matches videoPath; currentIndex
        // then keeps the row that get_video was called with.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through startService, so binding is refused.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so that it exists before onStartCommand builds the touch listener
        // that feeds it.
        gestureDetector = new GestureDetector(gestureListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If setupWidget never inflated the overlay, there is nothing to remove.
        if (floatingView != null) windowManager.removeView(floatingView);
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A missing extras bundle, including the null intent a START_STICKY restart delivers, or
        // any failure in setupWidget, lands in the catch and stops the service.
        try {
           videoPath = intent.getExtras().getString("VIDEO_PATH");
           displayName = intent.getExtras().getString("VideoDisplayName");
           startFrom = intent.getExtras().getInt("START_FROM", -1);
           durations = intent.getExtras().getString("durations");
           setupWidget();

        }catch (Exception e){
            stopSelf();
        }
        return START_STICKY;
    }
/**
 * Removes any queued copy of itself before posting again, so only one refresh loop runs; because
 * the re-post sits inside the try, an exception ends the loop.
 */
private Runnable updateSeekBarRunnable = new Runnable() {
    @SuppressLint("NewApi")
    public void run() {
        try{
        videoView.removeCallbacks(updateSeekBarRunnable);
        double timeElapsed = videoView.getCurrentPosition();
        // The maximum and progress are set only once the position is above zero; for example,
        // 75,400 ms shows as "01:15".
        if(timeElapsed>0){
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress((int)timeElapsed);  }

        int seconds = (int) (((timeElapsed % 3600000) % 60000) / 1000);
        int minutes = (int) ((timeElapsed % 3600000) / 60000);
        int hours = (int) (timeElapsed / 3600000);

        String formattedTime;

        if (hours > 0) {
            formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formattedTime = String.format("%02d:%02d", minutes, seconds);
        }

        currentTimeText.setText(formattedTime);
        videoView.postDelayed(this, 100);  }catch (Exception e){
            e.printStackTrace();
        }
    }
};

    /**
     * Posted 5 s after a tap, and it does nothing when the controls are already hidden.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (controlsContainer.getVisibility() == View.VISIBLE) {
                    playPauseButton.setVisibility(View.GONE);
                    controlsContainer.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * A confirmed single tap, meaning one that is not part of a double tap, flips the controls and
     * the play button together; the pending hide is cancelled and posted again, so the controls
     * hide 5 s after the last tap.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            controlsContainer.removeCallbacks(hideControlsRunnable);
            controlsContainer.setVisibility(controlsContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            playPauseButton.setVisibility(controlsContainer.getVisibility());
            controlsContainer.postDelayed(hideControlsRunnable, 5000);
            return super.onSingleTapConfirmed(motionEvent);
        }
    };
}
