/*
 * Acts as an app around the SDK. It builds a close button above a container, reads the ad JSON,
 * registers the ad's video with ShadowMediaPlayer and hands the container and the ad to a
 * VideoController whose listeners print every tick and progress update. It then advances the main
 * looper step by step until onComplete or onError sets ended or the steps run out, and fails if
 * the video did not end.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.core.SdkContext;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.options.VideoOptions;
import com.bytedance.sdk.openadsdk.utils.ViewIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's part: plays the ad of -Dad=path (default src/test/resources/ad.json) to its end.
 * Run it with: mvn -B test -Dtest=PlayVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoExample {
    /**
     * Written by the callbacks and read by the loop, both on the test thread, since Robolectric
     * runs the main looper there.
     */
    private boolean ended;

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        // The SDK finds the close button by this id; the tests see it registered as an OM friendly
        // obstruction.
        close.setId(ViewIds.QUIT_BUTTON);
        close.setText("Close");
        content.addView(close);
        FrameLayout container = new FrameLayout(activity);
        content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);

        SdkContext.init(activity);
        String path = System.getProperty("ad", "src/test/resources/ad.json");
        AdModel ad = new AdModel(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        JSONObject video = ad.getVideoMeta();
        String url = video.getString("url");
        // The shadow device opens only registered URLs (an unregistered one gives tick 4 and error
        // 0 in the tests); the duration comes from the ad's meta, and preparation takes 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(video.getInt("duration"), 100));

        VideoController controller = new VideoController(activity, container, ad, new VideoOptions());
        controller.setListener(new VideoController.ProgressCallback() {
            @Override
            public void onTick(int state) {
                System.out.println("state " + state);
            }
        });
        controller.setVideoListener(new VideoCallbacks.VideoListener() {
            @Override
            public void onProgressUpdate(long current, long duration) {
                System.out.println("progress " + current + " / " + duration);
            }

            @Override
            public void onComplete(long playedDuration, int percent) {
                System.out.println("complete: played " + playedDuration + " ms, " + percent + "%");
                ended = true;
            }

            @Override
            public void onError(long playedDuration, int percent) {
                System.out.println("error at " + percent + "%");
                ended = true;
            }

            @Override
            public void onLoadTimeout() {
                System.out.println("load timeout");
            }
        });

        // Width and height fall back to 0 when the meta lacks them.
        System.out.println("playVideoUrl " + path + ": " + controller.playVideoUrl(new VideoData.VideoInfo(url, video.optInt("width"), video.optInt("height"))));
        // At most 2400 steps of 50 ms, 120 s of simulated time; each step runs the looper tasks
        // due within it, so the ticks and callbacks fire here.
        for (int i = 0; i < 2400 && !ended; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Released before the check, so release runs whether or not the video ended.
        controller.releaseResources();
        if (!ended) {
            throw new AssertionError("the video did not end");
        }
    }
}
