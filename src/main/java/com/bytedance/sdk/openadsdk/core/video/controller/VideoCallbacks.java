/*
 * Defines the click callback the layout sends to the controller, tagged with its source. Also
 * defines the listener through which progress, completion, errors and load timeouts reach the app.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.view.View;

public interface VideoCallbacks {
    enum ClickSource {
        VIDEO,
        PLAY_BUTTON
    }

    /**
     * Called by the layout when the video or its play button is clicked.
     */
    void onVideoClick(ClickSource source, View view);

    /**
     * What the app hears of the playback.
     */
    interface VideoListener {
        void onProgressUpdate(long current, long duration);

        void onComplete(long playedDuration, int percent);

        void onError(long playedDuration, int percent);

        void onLoadTimeout();
    }
}
