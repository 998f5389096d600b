/*
 * Parses the ad's tracking JSON once into a list of verification strings and an event tracker over
 * the events object. The tracker turns playback callbacks into log lines and remembers which
 * one-shot events already went out, so repeats are dropped. It also forwards first quartile
 * crossings to an OM VideoTracker when one is given.
 */
package com.bytedance.sdk.openadsdk.core.tracking;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.video.controller.ProgressUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ad's "tracking" object: the OM verification resources and the video event urls.
 */
public class TrackingData {
    private final List<String> verificationInfo = new ArrayList<>();
    private final EventTracker eventTracker;

    public TrackingData(JSONObject json) {
        JSONArray verification = json.optJSONArray("verification");
        // The null check sits in the loop condition, so a missing array adds nothing and leaves
        // the list empty.
        for (int i = 0; verification != null && i < verification.length(); i++) {
            verificationInfo.add(verification.optString(i));
        }
        JSONObject events = json.optJSONObject("events");
        // Missing events become an empty object, so the tracker never holds null. Each ping then
        // logs a null url list.
        this.eventTracker = new EventTracker(events == null ? new JSONObject() : events);
    }

    public List<String> getVerificationInfo() {
        return verificationInfo;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    /**
     * Pings the ad's event urls. Start, the quartiles, complete and play end fire once each, pause
     * every time. The ad server is not part of this library: each ping ends as a log line.
     */
    public static class EventTracker {
        private static final String TAG = "EventTracker";
        private static final int[] QUARTILES = {25, 50, 75};
        private static final String[] QUARTILE_EVENTS = {"first_quartile", "midpoint", "third_quartile"};

        private final JSONObject urls;
        /**
         * Names of one-shot events already sent. The set is never cleared, so each one-shot event
         * goes out at most once per tracker.
         */
        private final Set<String> fired = new HashSet<>();

        EventTracker(JSONObject urls) {
            this.urls = urls;
        }

        public void onStart(long position) {
            fireOnce("start", position);
        }

        public void onPause(long position) {
            fire("pause", position);
        }

        /**
         * Fires each quartile the position has reached, and passes it to the OM tracker, if any,
         * as the event code of its percent.
         */
        public void onProgress(long position, long duration, VideoTracker tracker) {
            // Example: position 30000 of duration 60000 gives 50, so first_quartile and midpoint
            // fire if not yet sent, and third_quartile waits.
            int percent = ProgressUtils.Percent.of(position, duration);
            for (int i = 0; i < QUARTILES.length; i++) {
                // fireOnce runs before the tracker check, so the ping is logged even without an OM
                // tracker. The tracker gets each quartile only on its first crossing.
                if (percent >= QUARTILES[i] && fireOnce(QUARTILE_EVENTS[i], position) && tracker != null) {
                    tracker.trackEvent(QUARTILES[i]);
                }
            }
        }

        public void onComplete(long position) {
            fireOnce("complete", position);
        }

        public void onPlayEnd(long position) {
            fireOnce("play_end", position);
        }

        private boolean fireOnce(String event, long position) {
            // Set.add returns false for an event already present, which turns the call into a
            // no-op.
            if (!fired.add(event)) {
                return false;
            }
            fire(event, position);
            return true;
        }

        private void fire(String event, long position) {
            // optJSONArray returns null when the event has no urls, and the log line then shows
            // null.
            Logger.info(TAG, "ping " + event + " at " + position + ": " + urls.optJSONArray(event));
        }
    }
}
