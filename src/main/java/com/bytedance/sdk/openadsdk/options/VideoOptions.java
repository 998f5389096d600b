/*
 * Holds a play mode and a mute flag; they default to 0 and false, and the tests pass them
 * unchanged.
 */
package com.bytedance.sdk.openadsdk.options;

public class VideoOptions {
    private int playMode;
    private boolean muted;

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
