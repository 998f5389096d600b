/*
 * Wraps one OMID AdSession for an ad view. startSession creates and starts the session, the track
 * methods forward load, play and mapped media events to it, and release finishes it and drops the
 * reference. Every call checks the session first, so calls made before startSession or after
 * release do nothing.
 */
package com.bytedance.sdk.openadsdk.core.tracking;

import android.view.View;

import com.iab.omid.library.bytedance2.adsession.AdSession;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad's Open Measurement session. Events reach it only between startSession and release.
 */
public class VideoTracker {
    // Callers' event codes -> OM media events. 25, 50 and 75 are the quartiles of the event tracker.
    private static final Map<Integer, String> EVENTS = new HashMap<>();

    static {
        EVENTS.put(0, "pause");
        EVENTS.put(1, "bufferStart");
        EVENTS.put(2, "resume");
        EVENTS.put(4, "bufferFinish");
        EVENTS.put(5, "skipped");
        EVENTS.put(9, "complete");
        EVENTS.put(13, "pause");
        EVENTS.put(14, "error");
        EVENTS.put(25, "firstQuartile");
        EVENTS.put(50, "midpoint");
        EVENTS.put(75, "thirdQuartile");
    }

    private AdSession adSession;
    private boolean loaded;
    private boolean started;

    public static VideoTracker create() {
        return new VideoTracker();
    }

    public void startSession(View adView, List<String> verificationInfo) {
        if (adSession != null) {
            // A second startSession keeps the existing session and ignores the new view and
            // verification list.
            return;
        }
        adSession = AdSession.createAdSession(adView, verificationInfo);
        adSession.start();
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose) {
        if (adSession != null) {
            adSession.addFriendlyObstruction(view, purpose, null);
        }
    }

    public void trackLoaded(boolean skippable, float skipOffset) {
        // The loaded event is sent once per tracker. release does not reset this flag.
        if (adSession != null && !loaded) {
            loaded = true;
            adSession.loaded(skippable, skipOffset);
        }
    }

    /**
     * The first call starts the media, later ones resume it.
     */
    public void trackPlaying() {
        if (adSession != null) {
            adSession.mediaEvent(started ? "resume" : "start");
            started = true;
        }
    }

    public void trackEvent(int event) {
        // Codes missing from the map give null and are dropped without a media event.
        String mediaEvent = EVENTS.get(event);
        if (adSession != null && mediaEvent != null) {
            adSession.mediaEvent(mediaEvent);
        }
    }

    public void release() {
        if (adSession != null) {
            adSession.finish();
            // Clearing the reference makes later calls no-ops and lets a later startSession open a
            // new session.
            adSession = null;
        }
    }
}
