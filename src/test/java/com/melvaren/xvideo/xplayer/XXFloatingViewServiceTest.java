/*
 * Drives XXFloatingViewService through Robolectric's service lifecycle and checks the overlay
 * window it adds. start() creates the service and delivers one start command, and windows() lists
 * the views the shadow window manager holds. idle() advances the main looper's clock so that
 * delayed posts, such as clock refreshes and the controls' auto-hide, run. touch() feeds raw
 * motion events to the window's root view to check taps and drags.
 */
package com.melvaren.xvideo.xplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating window as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class XXFloatingViewServiceTest {

    /**
     * Kept from the last start() so tests can drive destroy() on the same service.
     */
    private ServiceController<XXFloatingViewService> controller;

    private XXFloatingViewService start(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, as the system would for a
        // first start.
        controller = Robolectric.buildService(XXFloatingViewService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Default launch: a.mp4 from 4000 ms, with "01:35" as its duration text.
     */
    private XXFloatingViewService start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), XXFloatingViewService.class)
                .putExtra("VIDEO_PATH", "/sdcard/Movies/a.mp4")
                .putExtra("VideoDisplayName", "a.mp4")
                .putExtra("START_FROM", 4000)
                .putExtra("durations", "01:35"));
    }

    /**
     * The views currently added to the application's window manager, read through its shadow.
     */
    private static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        return shadow.getViews();
    }

    /**
     * Advances the paused main looper by the given time and runs every task that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One pointer event at (x, y), sharing downTime so that DOWN, MOVE and UP form a single
     * gesture, then recycled after dispatch.
     */
    private static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showsWindowAndPlaysFromStart() {
        XXFloatingViewService service = start();

        assertEquals(1, windows().size());
        View window = windows().get(0);
        // The overlay is anchored to the top of the screen.
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) window.getLayoutParams()).gravity);
        ShadowVideoView video = shadowOf(service.videoView);
        assertEquals("/sdcard/Movies/a.mp4", video.getVideoPath());
        // START_FROM has been applied, so playback begins at 4000 ms.
        assertEquals(4000, service.videoView.getCurrentPosition());
        assertTrue(service.videoView.isPlaying());
        // left_time shows the durations extra exactly as passed.
        assertEquals("01:35", ((TextView) window.findViewById(R.id.left_time)).getText().toString());
    }

    @Test
    public void playPauseTogglesVideoAndImage() {
        XXFloatingViewService service = start();

        // One click pauses and shows the play image, and a second click resumes and shows the
        // pause image.
        service.playPauseButton.performClick();
        assertFalse(service.videoView.isPlaying());
        assertEquals(R.drawable.xxaction_play, shadowOf(service.playPauseButton.getDrawable()).getCreatedFromResId());

        service.playPauseButton.performClick();
        assertTrue(service.videoView.isPlaying());
        assertEquals(R.drawable.xxaction_pause, shadowOf(service.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clockAndSeekBarFollowAndUserDragSeeks() {
        XXFloatingViewService service = start();
        // The seek bar's maximum is expected to follow the video's own duration, 4000000, not the
        // durations text.
        shadowOf(service.videoView).setDuration(4000000);

        service.videoView.seekTo(95000);
        // 100 ms lets one clock refresh run: 95000 ms shows "01:35".
        idle(100);
        assertEquals("01:35", service.currentTimeText.getText().toString());
        assertEquals(95000, service.seekBar.getProgress());
        assertEquals(4000000, service.seekBar.getMax());

        service.videoView.seekTo(3725000);
        idle(100);
        // Past an hour the format gains hours: 3725000 ms shows "01:02:05".
        assertEquals("01:02:05", service.currentTimeText.getText().toString());

        // fromUser true marks this as a user drag, which must seek the video to 50000.
        shadowOf(service.seekBar).getOnSeekBarChangeListener().onProgressChanged(service.seekBar, 50000, true);
        assertEquals(50000, service.videoView.getCurrentPosition());
    }

    /**
     * The controls start visible, so the first tap hides them, the second shows them, and they
     * hide on their own 5 s later.
     */
    @Test
    public void tapTogglesControlsThatHideAfterFiveSeconds() {
        XXFloatingViewService service = start();
        View root = windows().get(0).findViewById(R.id.root_container);

        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, 10, 100);
        touch(root, MotionEvent.ACTION_UP, down, 10, 100);
        // The idle lets anything the tap posted run before the visibility checks.
        idle(400);
        assertEquals(View.GONE, service.controlsContainer.getVisibility());
        assertEquals(View.GONE, service.playPauseButton.getVisibility());

        down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, 10, 100);
        touch(root, MotionEvent.ACTION_UP, down, 10, 100);
        idle(400);
        assertEquals(View.VISIBLE, service.controlsContainer.getVisibility());
        assertEquals(View.VISIBLE, service.playPauseButton.getVisibility());

        // 5000 ms after the second tap, the auto-hide has run.
        idle(5000);
        assertEquals(View.GONE, service.controlsContainer.getVisibility());
        assertEquals(View.GONE, service.playPauseButton.getVisibility());
    }

    /**
     * A drag from (10, 100) to (40, 140) is expected to leave the window at x 30 and y 40, the
     * pointer's offsets 40 − 10 and 140 − 100.
     */
    @Test
    public void dragMovesWindow() {
        start();
        View window = windows().get(0);
        View root = window.findViewById(R.id.root_container);

        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, 10, 100);
        touch(root, MotionEvent.ACTION_MOVE, down, 40, 140);
        touch(root, MotionEvent.ACTION_UP, down, 40, 140);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
    }

    @Test
    public void closeStopsServiceAndDestroyRemovesWindow() {
        XXFloatingViewService service = start();

        // The close button only stops the service; the window stays until destroy.
        windows().get(0).findViewById(R.id.close_btn).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        // After onDestroy, no overlay view remains in the window manager.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void startWithoutExtrasStopsWithNoWindow() {
        // With no extras, the service stops itself and never adds a window.
        XXFloatingViewService service = start(new Intent(RuntimeEnvironment.getApplication(), XXFloatingViewService.class));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
        // Ends the lifecycle so the created service doesn't carry into later tests.
        controller.destroy();
    }
}
