/*
 * Wraps the ad's JSON and reads each field on demand through the lenient opt accessors, so a
 * missing or mistyped field yields 0, false or null instead of throwing. Only the tracking object
 * is parsed up front, at construction. The play position is the one mutable value, set and read by
 * callers.
 */
package com.bytedance.sdk.openadsdk.core.model;

import android.util.Size;

import com.bytedance.sdk.openadsdk.core.tracking.TrackingData;

import org.json.JSONObject;

/**
 * An ad as the ad server sends it, in JSON.
 */
public class AdModel {
    private final JSONObject json;
    private final TrackingData trackingData;
    /**
     * Mutable playback position kept on the model. It starts at 0 and is not synchronized.
     */
    private long playPosition;

    public AdModel(JSONObject json) {
        this.json = json;
        JSONObject tracking = json.optJSONObject("tracking");
        // With no "tracking" object, trackingData stays null, so callers of getTrackingData must
        // check for null.
        this.trackingData = tracking == null ? null : new TrackingData(tracking);
    }

    public int getCodeId() {
        // A missing code_id reads as 0, which is indistinguishable from a real 0.
        return json.optInt("code_id");
    }

    public int getAdType() {
        return json.optInt("ad_type");
    }

    public int getRenderType() {
        return json.optInt("render_type");
    }

    public int getScaleMode() {
        return json.optInt("scale_mode");
    }

    public int getOrientation() {
        return json.optInt("orientation");
    }

    /** 视频缓存百分比，100 为全部缓存 */
    public float getCachePercent() {
        // An absent key gives 0, meaning nothing cached. The JSON double is narrowed to float.
        return (float) json.optDouble("cache_percent", 0);
    }

    public boolean isOmEnabled() {
        return json.optBoolean("om_enabled");
    }

    public TrackingData getTrackingData() {
        return trackingData;
    }

    /** The "video" object: url, width, height, duration (ms), fit_container. */
    public JSONObject getVideoMeta() {
        return json.optJSONObject("video");
    }

    public Size getVideoSize() {
        JSONObject video = getVideoMeta();
        // A missing video object, or missing width or height, gives 0 for that side, so callers
        // get a 0x0 Size rather than null.
        return video == null ? new Size(0, 0) : new Size(video.optInt("width"), video.optInt("height"));
    }

    public JSONObject getInteractionInfo() {
        return json.optJSONObject("interaction");
    }

    public JSONObject getPlayableInfo() {
        return json.optJSONObject("playable");
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }
}
