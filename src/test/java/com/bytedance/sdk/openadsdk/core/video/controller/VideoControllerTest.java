/*
 * Drives a VideoController end to end on Robolectric. setUp builds an activity with a close button
 * and a container, registers the video with ShadowMediaPlayer and grabs each new player; each test
 * then creates a controller, plays, and advances the main looper with idle. The Recorder turns
 * every callback into a string in events, and the assertions read these strings together with the
 * log lines of the OMSDK, EventTracker and VideoStateReporter tags. Settings go through the SDK's
 * shared preferences and ad changes through the JSON, and both must be written before create or
 * play to reach the next controller.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.core.GlobalConfig;
import com.bytedance.sdk.openadsdk.core.SdkContext;
import com.bytedance.sdk.openadsdk.core.SdkSettings;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.options.VideoOptions;
import com.bytedance.sdk.openadsdk.utils.ViewIds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives VideoController as an app does, with ShadowMediaPlayer as the device. The video is 6000
 * ms long and prepares in 100 ms; the engine ticks every 250 ms from then on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp")
public class VideoControllerTest {
    /**
     * Registered with ShadowMediaPlayer in setUp and used by play; any other URL fails to open, as
     * the missing.mp4 case shows.
     */
    private static final String URL = "https://cdn.example.com/ads/901121365.mp4";
    /**
     * Must equal the code id in ad.json, because the per-ad settings keys and the expected
     * VideoStateReporter lines are built from it.
     */
    private static final String CODE_ID = "901121365";

    /**
     * Every listener call in arrival order, as text. The Recorders of all controllers made within
     * one test write here, so tests clear it by hand.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;
    /**
     * Kept as JSON so a test can edit it before create builds a new AdModel from it; edits last
     * for the rest of that test.
     */
    private JSONObject ad;
    private AdModel model;
    private VideoController controller;
    /**
     * Both set by the create listener for the newest MediaPlayer, so they follow the controller
     * that played last.
     */
    private MediaPlayer player;
    private ShadowMediaPlayer device;

    /**
     * One string per call, for example progress 250/6000 or error 12.
     */
    private class Recorder implements VideoController.ProgressCallback, VideoCallbacks.VideoListener {
        @Override
        public void onTick(int state) {
            events.add("tick " + state);
        }

        @Override
        public void onProgressUpdate(long current, long duration) {
            events.add("progress " + current + "/" + duration);
        }

        @Override
        public void onComplete(long playedDuration, int percent) {
            events.add("complete " + percent);
        }

        @Override
        public void onError(long playedDuration, int percent) {
            events.add("error " + percent);
        }

        @Override
        public void onLoadTimeout() {
            events.add("timeout");
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        Button close = new Button(activity);
        close.setId(ViewIds.QUIT_BUTTON);
        content.addView(close);
        container = new FrameLayout(activity);
        content.addView(container);
        activity.setContentView(content);
        SdkContext.init(activity);
        ad = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/ad.json")), StandardCharsets.UTF_8));
        // 6000 ms long and ready 100 ms after prepare, which is the base of every number the tests
        // expect.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(6000, 100));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
                device = shadow;
            }
        });
    }

    /**
     * Builds a fresh model and controller from the current ad JSON; it does not release the
     * previous controller.
     */
    private void create() {
        model = new AdModel(ad);
        controller = new VideoController(activity, container, model, new VideoOptions());
        Recorder recorder = new Recorder();
        controller.setListener(recorder);
        controller.setVideoListener(recorder);
    }

    /**
     * Returns playVideoUrl's result. startPosition is in ms, so 3000 makes the first tick report
     * 3250.
     */
    private boolean play(int playMode, long startPosition) {
        create();
        VideoData.VideoInfo info = new VideoData.VideoInfo(URL, 1280, 720);
        info.setPlayMode(playMode);
        info.setStartPosition(startPosition);
        return controller.playVideoUrl(info);
    }

    /**
     * Runs the main-looper tasks due within ms of simulated time; idle(0) runs only what is
     * already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each message ends with a newline, so contains and endsWith can check a sequence of lines.
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the pieces minus one equal the
     * number of matches: "a x b x" split on "x" gives 3 pieces, so 2. quote makes the part
     * literal, and String.valueOf lets a List be counted through its toString.
     */
    private static int count(Object text, String part) {
        return String.valueOf(text).split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private View find(String text) {
        ArrayList<View> views = new ArrayList<>();
        container.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view has the text, which fails the test.
        return views.get(0);
    }

    private void settings(String key, int value) {
        // commit writes synchronously, so the value is stored before the next controller reads it.
        activity.getSharedPreferences(SdkSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void createStartsAnOmSessionOnlyForOmAdsWithTrackingData() throws Exception {
        create();
        assertTrue(controller.getVideoStatus() instanceof TextureView);
        assertTrue(log("OMSDK").contains("verification [https://verify.example.com/omid-validation.js]\nstart\n"));

        ShadowLog.clear();
        // Neither controller below may open a session: the first has OM off, the second has OM on
        // but no tracking data.
        ad.put("om_enabled", false);
        create();
        ad.put("om_enabled", true);
        ad.remove("tracking");
        create();
        assertEquals("", log("OMSDK"));
    }

    @Test
    public void playVideoUrlTracksLoadedShowsTheLayoutAndStartsTheEngine() {
        assertTrue(play(0, 0));
        String om = log("OMSDK");
        assertTrue(om.contains("friendly obstruction " + ViewIds.LOADING_CONTAINER + " OTHER"));
        assertTrue(om.contains("friendly obstruction " + ViewIds.QUIT_BUTTON + " OTHER"));
        assertTrue(om.contains("loaded skippable=true skipOffset=5.0"));
        assertEquals(1, container.getChildCount());
        // Prepared at 100 ms, with ticks at 350 and 600 ms; at 400 ms only the first has come,
        // reporting 250 of 6000.
        idle(400);
        assertTrue(player.isPlaying());
        assertEquals("progress 250/6000", events.get(events.size() - 1));
    }

    @Test
    public void playVideoUrlRefusesAnEmptyUrlAndASecondCallAndTakesTheSkipTimeByPlayMode() {
        create();
        // The empty URL is refused and the later URL still accepted; a second call on a started
        // controller is refused.
        assertFalse(controller.playVideoUrl(new VideoData.VideoInfo("", 0, 0)));
        assertTrue(controller.playVideoUrl(new VideoData.VideoInfo(URL, 0, 0)));
        assertFalse(controller.playVideoUrl(new VideoData.VideoInfo(URL, 0, 0)));
        controller.releaseResources();

        settings("skip_time_" + CODE_ID, 2000);
        settings("default_skip_time_" + CODE_ID, 0);
        ShadowLog.clear();
        // Play mode 1 expects skip_time_<code id>, 2000 ms shown as 2.0 s; mode 0 below expects
        // the default_skip_time of 0, which makes the ad not skippable.
        play(1, 3000);
        assertTrue(log("OMSDK").contains("loaded skippable=true skipOffset=2.0"));
        events.clear();
        idle(400);
        // Starting at 3000 ms, the first tick reports 3000 + 250.
        assertEquals("progress 3250/6000", events.get(0));
        controller.releaseResources();
        ShadowLog.clear();
        play(0, 0);
        assertTrue(log("OMSDK").contains("loaded skippable=false skipOffset=0.0"));
    }

    @Test
    public void progressUpdatesTheModelTheListenerAndEachQuartileOnce() {
        play(0, 0);
        // Ticks come at 100 + 250n ms with position 250n, so the last one before 3400 ms is n =
        // 13, position 3250. The quartiles of 6000 are 1500, 3000 and 4500, so only the first two
        // are pinged.
        idle(3400);
        assertEquals("progress 3250/6000", events.get(events.size() - 1));
        assertEquals(3250, model.getPlayPosition());
        // 3250 ms shows as 00:03, with the seconds cut down.
        assertEquals(View.VISIBLE, find("00:03 / 00:06").getVisibility());
        String pings = log("EventTracker");
        assertEquals(1, count(pings, "ping first_quartile"));
        assertEquals(1, count(pings, "ping midpoint"));
        assertEquals(0, count(pings, "ping third_quartile"));
        assertEquals(1, count(log("OMSDK"), "media event midpoint"));

        // A tick within 50 ms of the last one is dropped.
        int size = events.size();
        controller.playerListener.onPlayerProgress(null, 3290, 6000);
        // Lets anything the dropped tick might have posted run before the count.
        idle(0);
        assertEquals(size, events.size());
    }

    @Test
    public void completionSnapsToTheDurationAndFinishesOnce() {
        play(0, 0);
        // The end comes at 100 + 6000 ms, and the model's position is set to the full 6000.
        idle(6500);
        assertEquals(6000, model.getPlayPosition());
        // A late tick after the end must not finish the video again, so every count below stays 1.
        controller.playerListener.onPlayerProgress(null, 5900, 6000);
        idle(100);
        assertEquals(1, count(events, "complete 100"));
        assertEquals(1, count(events, "tick 3"));
        assertEquals(1, count(log("OMSDK"), "media event complete"));
        assertEquals(1, count(log("VideoStateReporter"), "state=5"));
        String pings = log("EventTracker");
        assertEquals(1, count(pings, "ping complete"));
        assertEquals(1, count(pings, "ping play_end"));
    }

    @Test
    public void playerStatesAreTickedReportedAndTracked() {
        play(0, 0);
        // At 1000 ms the position is 750, and 750 of 6000 is 12.5%, reported as error 12.
        idle(1000);
        device.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        controller.onVideoClick(VideoCallbacks.ClickSource.VIDEO, null);
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(0);
        assertEquals(1, count(events, "tick 1"));
        assertEquals(1, count(events, "tick 2"));
        assertEquals(1, count(events, "tick 4"));
        assertEquals(1, count(events, "error 12"));
        assertEquals(View.VISIBLE, find("Video failed to play").getVisibility());
        assertTrue(log("OMSDK").endsWith("media event bufferStart\nmedia event pause\nmedia event error\n"));
        assertTrue(log("VideoStateReporter").endsWith("state=0 position=750\nreport code_id=" + CODE_ID + " state=3 position=750\nreport code_id=" + CODE_ID + " state=6 position=750\n"));
        assertEquals(1, count(log("EventTracker"), "ping pause"));

        // A video the device cannot open is an error too.
        events.clear();
        // An unregistered URL; nothing has played, so the error reports 0%.
        create();
        controller.playVideoUrl(new VideoData.VideoInfo("https://cdn.example.com/missing.mp4", 0, 0));
        idle(0);
        assertEquals("[tick 4, error 0]", events.toString());
    }

    @Test
    public void aFinishedSeekShowsLoadingAndArmsTheTimeoutOfThePlayMode() {
        settings("continue_play_time", 2);
        settings("loading_timeout_" + CODE_ID, 1500);
        // Pairs of play mode and expected timeout in ms: mode 1 expects 2000 with
        // continue_play_time at 2, mode 4 the loading_timeout of 1500, mode 0 5000 with neither
        // setting.
        int[][] timeouts = {{0, 5000}, {1, 2000}, {4, 1500}};
        for (int[] timeout : timeouts) {
            play(timeout[0], 0);
            idle(1000);
            // Pausing first keeps progress ticks, which cancel the timer, from reaching it.
            controller.onVideoClick(VideoCallbacks.ClickSource.VIDEO, null);
            controller.playerListener.onPlayerSeekComplete(null, 0, 0, 0);
            // The timer counts from the seek completion: it must not fire one millisecond early,
            // and it must fire exactly once at its time.
            idle(timeout[1] - 1);
            assertEquals(View.VISIBLE, container.findViewById(ViewIds.LOADING_CONTAINER).getVisibility());
            assertFalse(events.contains("timeout"));
            idle(1);
            assertEquals(1, count(events, "timeout"));
            events.clear();
            controller.releaseResources();
        }
    }

    @Test
    public void progressResumeCompletionStopAndErrorCancelTheTimeout() {
        play(0, 0);
        idle(1000);
        controller.onVideoClick(VideoCallbacks.ClickSource.VIDEO, null);
        // Each seek below arms play mode 0's 5000 ms timer, and the call right after it must
        // cancel it; idle(5000) is just long enough for the timer to fire otherwise.
        VideoPlayerEngine.Listener listener = controller.playerListener;
        listener.onPlayerSeekComplete(null, 0, 0, 0);
        listener.onPlayerProgress(null, 1000L);
        idle(5000);
        listener.onPlayerSeekComplete(null, 0, 0, 0);
        listener.onPlayerResumed(null);
        idle(5000);
        listener.onPlayerSeekComplete(null, 0, 0, 0);
        listener.onPlayerCompletion(null, true);
        idle(5000);
        listener.onPlayerSeekComplete(null, 0, 0, 0);
        listener.onPlayerStopped(null, 0);
        idle(5000);
        listener.onPlayerSeekComplete(null, 0, 0, 0);
        listener.onPlayerError(null, new VideoData.PlayError(1, 0, "test"));
        idle(5000);
        assertFalse(events.contains("timeout"));
        assertEquals(View.GONE, container.findViewById(ViewIds.LOADING_CONTAINER).getVisibility());
    }

    @Test
    public void aClickPausesResumesOrRestarts() {
        play(0, 0);
        idle(1000);
        Button button = (Button) find("Pause");
        ((View) controller.getVideoStatus()).performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", button.getText());
        button.performClick();
        assertTrue(player.isPlaying());
        assertEquals("Pause", button.getText());
        // About 900 ms had played, and 6000 more end the video, so the next click starts it over
        // rather than resuming.
        idle(6000);
        assertFalse(player.isPlaying());
        button.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void resumePlaybackGoesOnFromThePlayerOrFromTheLastTickByGlobalConfig() {
        for (boolean fromPlayer : new boolean[]{true, false}) {
            GlobalConfig.setResumeFromPosition(fromPlayer);
            play(0, 0);
            // At 1300 ms the player is at 1200, but the last tick, at 1100 ms, reported 1000; the
            // two settings resume from these two positions.
            idle(1300);
            controller.onVideoClick(VideoCallbacks.ClickSource.VIDEO, null);
            controller.resumePlayback();
            idle(0);
            assertTrue(player.isPlaying());
            assertEquals(fromPlayer ? 1200 : 1000, player.getCurrentPosition(), 50);
            controller.releaseResources();
        }
        // Resets the static setting so it does not leak into later tests.
        GlobalConfig.setResumeFromPosition(false);
    }

    @Test
    public void playbackIsHeldWhileHiddenAndTheStartIsTrackedWhenShown() {
        container.setVisibility(View.GONE);
        play(0, 0);
        idle(2000);
        // While hidden, at most 250 ms may play in 2000 ms.
        assertTrue(player.getCurrentPosition() <= 250);
        assertFalse(log("EventTracker").contains("ping start"));
        container.setVisibility(View.VISIBLE);
        // No idle here: making the container visible must track the start at once.
        assertTrue(log("EventTracker").contains("ping start"));
        idle(1500);
        assertTrue(player.getCurrentPosition() > 1000);
    }

    private String videoSize(int playMode, int videoWidth, int videoHeight) {
        // WRAP_CONTENT is -2, so a box of -2x-2 below means the controller left the container's
        // size alone.
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        play(playMode, 0);
        idle(200);
        // The size the device reports is written into the shadow's fields before the controller is
        // made to recompute.
        ReflectionHelpers.setField(device, "videoWidth", videoWidth);
        ReflectionHelpers.setField(device, "videoHeight", videoHeight);
        container.layout(0, 0, 1000, 1000);
        controller.refreshVideoSize();
        idle(0);
        ViewGroup.LayoutParams video = ((View) controller.getVideoStatus()).getLayoutParams();
        ViewGroup.LayoutParams box = container.getLayoutParams();
        String size = video.width + "x" + video.height + " in " + box.width + "x" + box.height;
        controller.releaseResources();
        return size;
    }

    @Test
    public void videoSizeFollowsCacheFitScaleModeAndOrientation() throws Exception {
        // Not fully cached: fitted to the 1000x1000 container.
        ad.put("cache_percent", 50);
        // 562 is 1000 × 720 / 1280 = 562.5, cut to an int.
        assertEquals("1000x562 in -2x-2", videoSize(0, 1280, 720));
        // Play mode 4: changeSize, which also shrinks the container.
        ad.put("cache_percent", 100);
        ad.put("scale_mode", 1);
        assertEquals("1000x562 in 1000x562", videoSize(4, 1280, 720));
        // Scale mode 0: by the 1080x2400 screen, landscape video across its width.
        ad.put("scale_mode", 0);
        // 1080 × 720 / 1280 = 607.5, cut to 607.
        assertEquals("1080x607 in -2x-2", videoSize(0, 1280, 720));
        // Other modes: a 9:16 video on a narrower screen keeps 9:16 at the screen's height.
        ad.put("scale_mode", 1);
        // The screen's 1080/2400 = 0.45 is narrower than 720/1280 = 0.5625, so the height 2400 is
        // kept and the width is 2400 × 720 / 1280 = 1350.
        assertEquals("1350x2400 in 1350x2400", videoSize(0, 720, 1280));
    }

    @Test
    public void releaseHappensOnceAndDropsWhatIsPending() {
        play(0, 0);
        idle(1000);
        // This stop is the only source of the single skipped media event asserted below.
        controller.onVideoStopped(true, 0);
        int size = events.size();
        controller.releaseResources();
        // A second teardown through onStop after release must add no events and no second finish.
        controller.onStop();
        idle(1000);
        assertEquals(size, events.size());
        assertEquals(0, container.getChildCount());
        String om = log("OMSDK");
        assertEquals(1, count(om, "media event skipped"));
        assertTrue(om.endsWith("finish\n"));
        // Calls after release must not reach the OM session.
        controller.onVideoPaused();
        assertEquals(om, log("OMSDK"));
        // A controller that never played still ends its OM session.
        ShadowLog.clear();
        create();
        assertFalse(controller.playVideoUrl(new VideoData.VideoInfo("", 1280, 720)));
        controller.onStop();
        assertTrue(log("OMSDK").endsWith("finish\n"));
    }

    @Test
    public void appPauseAndResumeAreTracked() {
        play(0, 0);
        // No idle between the calls, so the OM pause and resume must be logged synchronously.
        controller.onVideoPaused();
        controller.onVideoResumed();
        assertTrue(log("OMSDK").endsWith("media event pause\nmedia event resume\n"));
    }
}
