/*
 * Checks the full-screen player against TestVideoProvider's three videos, and its hand-overs to
 * and from XXFloatingViewService. open() launches the activity with the same extras the floating
 * window sends, and popUp() plays out a user's pop-up: the click, the pause that finishing brings,
 * and starting the requested service. The end-of-video tests fire the floating VideoView's
 * completion listener and then check that the activity holder's instance has loaded the next row,
 * restored that row's saved position and launched a new floating window. Robolectric's shadows
 * stand in for playback, so seekTo sets getCurrentPosition directly.
 */
package com.melvaren.xvideo.xplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The full-screen player and its hand-overs with the floating window. */
@RunWith(RobolectricTestRunner.class)
public class XXVideoViewActivityTest {

    /**
     * Rows 0, 1 and 2 of the provider, in order.
     */
    private static final String A = TestVideoProvider.PATHS[0];
    private static final String B = TestVideoProvider.PATHS[1];
    private static final String C = TestVideoProvider.PATHS[2];

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerVideos() {
        // Runs before each test, so every test sees a fresh three-row list under the media
        // authority.
        Robolectric.buildContentProvider(TestVideoProvider.class).create(MediaStore.AUTHORITY);
    }

    /**
     * setup() runs create, start, resume and makes the activity visible; the extras mirror those
     * the floating window puts on its full-video intent, including an empty "pos2".
     */
    private ActivityController<XXVideoViewActivity> open(String path, String name, int startFrom, String durations) {
        Intent intent = new Intent(app, XXVideoViewActivity.class)
                .putExtra("videofilename", path)
                .putExtra("durations", durations)
                .putExtra("START_FROM", startFrom)
                .putExtra("VideoDisplayName", name)
                .putExtra("pos2", "");
        return Robolectric.buildActivity(XXVideoViewActivity.class, intent).setup();
    }

    /**
     * Creates the service and delivers one start command with the given intent.
     */
    private static XXFloatingViewService startService(Intent intent) {
        return Robolectric.buildService(XXFloatingViewService.class, intent).create().startCommand(0, 1).get();
    }

    /** Opens the pop-up from the activity as a user would; finishing pauses the activity. */
    private XXFloatingViewService popUp(ActivityController<XXVideoViewActivity> controller) {
        controller.get().open_pop_up_video.performClick();
        controller.pause();
        return startService(shadowOf(app).getNextStartedService());
    }

    /**
     * Advances the main looper's clock and runs delayed posts that fall due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fullVideoButtonHandsPositionToActivity() {
        XXFloatingViewService service = startService(new Intent(app, XXFloatingViewService.class)
                .putExtra("VIDEO_PATH", B).putExtra("VideoDisplayName", "b.mp4")
                .putExtra("START_FROM", 1000).putExtra("durations", "02:05"));
        // The position at the moment of hand-over, 9000, must reach the activity rather than the
        // original START_FROM of 1000.
        service.videoView.seekTo(9000);

        // open_full_video is found through the floating window's root view.
        service.videoView.getRootView().findViewById(R.id.open_full_video).performClick();

        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(XXVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(B, intent.getStringExtra("videofilename"));
        assertEquals("02:05", intent.getStringExtra("durations"));
        assertEquals(9000, intent.getIntExtra("START_FROM", -1));
        assertEquals("b.mp4", intent.getStringExtra("VideoDisplayName"));
        assertEquals("", intent.getStringExtra("pos2"));
        // An activity built from the captured intent must open B at 9000.
        XXVideoViewActivity activity = Robolectric.buildActivity(XXVideoViewActivity.class, intent).setup().get();
        assertEquals(B, shadowOf(activity.videoview).getVideoPath());
        assertEquals(9000, activity.videoview.getCurrentPosition());
    }

    @Test
    public void startsPlayingAndFindsItsRow() {
        XXVideoViewActivity activity = open(B, "b.mp4", 2000, "02:05").get();

        assertSame(activity, VideoActivityHolder.videoviewactivity);
        assertEquals(B, shadowOf(activity.videoview).getVideoPath());
        assertTrue(activity.videoview.isPlaying());
        assertEquals("b.mp4", activity.video_title.getText().toString());
        assertEquals("02:05", activity.duration_text.getText().toString());
        // B is row 1 of the provider's 3 rows, so its duration of 125000 becomes the seek bar's
        // maximum.
        assertEquals(1, activity.currentIndex);
        assertEquals(3, activity.videoCount);
        assertEquals(125000, activity.seekbar_vplay.getMax());

        // 65000 ms is 1 minute and 5000 ms, so the clock reads "01:05" after one 100 ms refresh.
        activity.videoview.seekTo(65000);
        idle(100);
        assertEquals(65000, activity.seekbar_vplay.getProgress());
        assertEquals("01:05", activity.current_position.getText().toString());
        activity.videoview.seekTo(3725000);
        idle(100);
        assertEquals("01:02:05", activity.current_position.getText().toString());

        // The controls hide 3 s after start; a tap on the video shows them again and restarts the
        // 3 s timer.
        idle(3000);
        assertEquals(View.GONE, activity.music_controls.getVisibility());
        assertEquals(View.GONE, activity.rel_bar.getVisibility());
        activity.videoview.performClick();
        assertEquals(View.VISIBLE, activity.music_controls.getVisibility());
        assertEquals(View.VISIBLE, activity.rel_bar.getVisibility());
        idle(3000);
        assertEquals(View.GONE, activity.music_controls.getVisibility());
    }

    @Test
    public void popUpButtonHandsVideoToFloatingWindow() {
        ActivityController<XXVideoViewActivity> controller = open(A, "a.mp4", 0, "01:35");
        XXVideoViewActivity activity = controller.get();
        activity.videoview.seekTo(12000);

        // The click captures 12000, pauses the video and finishes the activity before any service
        // runs.
        activity.open_pop_up_video.performClick();

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(XXFloatingViewService.class.getName(), intent.getComponent().getClassName());
        assertEquals(A, intent.getStringExtra("VIDEO_PATH"));
        assertEquals("a.mp4", intent.getStringExtra("VideoDisplayName"));
        assertEquals(12000, intent.getIntExtra("START_FROM", -1));
        assertEquals("01:35", intent.getStringExtra("durations"));
        assertFalse(activity.videoview.isPlaying());
        assertTrue(activity.isFinishing());
        XXFloatingViewService service = startService(intent);
        assertEquals(12000, service.videoView.getCurrentPosition());
    }

    @Test
    public void playAndPauseButtonsSwapVisibility() {
        XXVideoViewActivity activity = open(A, "a.mp4", 0, "01:35").get();

        activity.pause_btn.performClick();
        assertFalse(activity.videoview.isPlaying());
        assertEquals(View.VISIBLE, activity.play_btn.getVisibility());
        assertEquals(View.GONE, activity.pause_btn.getVisibility());
        assertEquals(View.VISIBLE, activity.playbutton.getVisibility());

        activity.play_btn.performClick();
        assertTrue(activity.videoview.isPlaying());
        assertEquals(View.INVISIBLE, activity.play_btn.getVisibility());
        assertEquals(View.VISIBLE, activity.pause_btn.getVisibility());
        assertEquals(View.GONE, activity.playbutton.getVisibility());

        // The large playbutton resumes playback just as play_btn does.
        activity.pause_btn.performClick();
        activity.playbutton.performClick();
        assertTrue(activity.videoview.isPlaying());
        assertEquals(View.GONE, activity.playbutton.getVisibility());
    }

    @Test
    public void barsSetVolumeBrightnessAndPosition() {
        XXVideoViewActivity activity = open(A, "a.mp4", 0, "01:35").get();

        // Volume goes to the music stream, 51 of 255 gives brightness 0.2, and the video bar seeks
        // to 40000 ms.
        drag(activity.volumebar, 3);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(activity.brightbar, 51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        drag(activity.seekbar_vplay, 40000);
        assertEquals(40000, activity.videoview.getCurrentPosition());
    }

    /**
     * Calls the registered listener directly with fromUser true, as a user drag would.
     */
    private static void drag(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void pauseSavesResumePosition() {
        ActivityController<XXVideoViewActivity> controller = open(B, "b.mp4", 0, "02:05");
        controller.get().videoview.seekTo(7000);

        controller.pause();

        // C was never saved, so its lookup falls back to 0.
        assertEquals(7000, ResumePositionStore.getResumePositionByPath(app, B));
        assertEquals(0, ResumePositionStore.getResumePositionByPath(app, C));
    }

    @Test
    public void endOfVideoLoadsNextIntoActivityAndPopsItUp() {
        // Saves 4000 for B first, so that loading B later has a stored position to restore.
        ActivityController<XXVideoViewActivity> earlier = open(B, "b.mp4", 0, "02:05");
        earlier.get().videoview.seekTo(4000);
        earlier.pause().stop().destroy();
        ActivityController<XXVideoViewActivity> controller = open(A, "a.mp4", 30000, "01:35");
        XXVideoViewActivity activity = controller.get();
        // popUp's pause saves A's position of 30000 under A.
        XXFloatingViewService service = popUp(controller);
        assertEquals(30000, ResumePositionStore.getResumePositionByPath(app, A));

        // A null player is passed, so the listener must not depend on its argument.
        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);

        // The finished video's saved position is reset to 0.
        assertEquals(0, ResumePositionStore.getResumePositionByPath(app, A));
        // A is row 0, so the next video is row 1, B; its title is "b", without the extension, and
        // its duration text "02:05" comes from 125000 ms.
        assertEquals(B, activity.filename);
        assertEquals(B, shadowOf(activity.videoview).getVideoPath());
        assertEquals("b", activity.video_title.getText().toString());
        assertEquals("02:05", activity.duration_text.getText().toString());
        assertEquals(125000, activity.seekbar_vplay.getMax());
        // B's stored 4000 is restored into the activity's MediaFile and the player.
        assertEquals(4000, activity.mediaFile.getResumePosition());
        assertEquals(4000, activity.videoview.getCurrentPosition());
        // The finished window stops, and a new floating window for B starts at 4000 and plays.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(B, next.getStringExtra("VIDEO_PATH"));
        XXFloatingViewService nextWindow = startService(next);
        assertEquals(B, shadowOf(nextWindow.videoView).getVideoPath());
        assertEquals(4000, nextWindow.videoView.getCurrentPosition());
        assertTrue(nextWindow.videoView.isPlaying());
    }

    /**
     * The path isn't in the provider, so currentIndex stays 0 and the next video is row 1, B.
     */
    @Test
    public void endOfVideoMissingFromMediaStoreStillLoadsNext() {
        ActivityController<XXVideoViewActivity> controller = open("/sdcard/Download/x.mp4", "x.mp4", 0, "00:10");
        XXVideoViewActivity activity = controller.get();
        XXFloatingViewService service = popUp(controller);

        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);

        assertEquals(B, activity.filename);
        assertEquals("b", activity.video_title.getText().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(B, shadowOf(app).getNextStartedService().getStringExtra("VIDEO_PATH"));
    }

    /**
     * C is row 2, the last of 3, so there is no next video: the activity shows its play controls,
     * keeps C, and the floating service neither stops nor starts another window.
     */
    @Test
    public void endOfLastVideoShowsPlayControls() {
        ActivityController<XXVideoViewActivity> controller = open(C, "c.mp4", 0, "01:02:05");
        XXVideoViewActivity activity = controller.get();
        XXFloatingViewService service = popUp(controller);

        shadowOf(service.videoView).getOnCompletionListener().onCompletion(null);

        assertEquals(View.VISIBLE, activity.play_btn.getVisibility());
        assertEquals(View.GONE, activity.pause_btn.getVisibility());
        assertEquals(View.VISIBLE, activity.playbutton.getVisibility());
        assertEquals(C, activity.filename);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ResumePositionStore.getResumePositionByPath(app, C));
    }
}
