// Stand-in for the Open Measurement SDK build that the code imports, which no registry serves.
// A session on the ad's view that logs what it is given; it measures nothing.
package com.iab.omid.library.bytedance2.adsession;

import android.util.Log;
import android.view.View;

import java.util.List;

public final class AdSession {
    private static final String TAG = "OMSDK";

    private AdSession() {
    }

    /**
     * OMID's own factory takes an AdSessionConfiguration and an AdSessionContext; this one takes
     * the view and verification URLs directly.
     */
    public static AdSession createAdSession(View adView, List<String> verificationResources) {
        Log.i(TAG, "session on " + adView + " verification " + verificationResources);
        return new AdSession();
    }

    public void start() {
        Log.i(TAG, "start");
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detail) {
        if (view == null) {
            throw new IllegalArgumentException("Obstruction view is null");
        }
        Log.i(TAG, "friendly obstruction " + view.getId() + " " + purpose);
    }

    public void loaded(boolean skippable, float skipOffset) {
        Log.i(TAG, "loaded skippable=" + skippable + " skipOffset=" + skipOffset);
    }

    public void mediaEvent(String event) {
        Log.i(TAG, "media event " + event);
    }

    public void finish() {
        Log.i(TAG, "finish");
    }
}
