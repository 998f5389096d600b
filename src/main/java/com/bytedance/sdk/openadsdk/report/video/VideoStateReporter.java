/*
 * Formats one info log line from the ad's code id, the given state and the model's current play
 * position, and tests read these lines by their tag.
 */
package com.bytedance.sdk.openadsdk.report.video;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.model.AdModel;

/**
 * Reports the player's state to the ad server. The ad server is not part of this library: the
 * report ends as a log line.
 */
public class VideoStateReporter {
    private static final String TAG = "VideoStateReporter";

    public static void report(AdModel model, int state) {
        Logger.info(TAG, "report code_id=" + model.getCodeId() + " state=" + state + " position=" + model.getPlayPosition());
    }
}
