/*
 * Reads server-sent values from a private preferences file, read fresh on every call. Each getter
 * has a fixed default for when its key is absent. The code-id getters build the key from a prefix
 * plus the code id.
 */
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the ad server sends, as the app keeps them in its SharedPreferences
 * ({@link #PREFS_NAME}). Per code id keys end with "_" and the code id.
 */
public class SdkSettings {
    public static final String PREFS_NAME = "sdk_settings";

    private final SharedPreferences prefs;

    SdkSettings(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 可跳过时间，单位 ms */
    public int getSkipTime(String codeId) {
        // Key example: code id "123" reads skip_time_123, and when that key is absent the result
        // is 5000 ms.
        return prefs.getInt("skip_time_" + codeId, 5000);
    }

    /** 默认可跳过时间，单位 ms */
    public int getDefaultSkipTime(String codeId) {
        return prefs.getInt("default_skip_time_" + codeId, 5000);
    }

    /** 续播等待时间，单位 s */
    public int getContinuePlayTime() {
        // Not keyed by code id: one global key, defaulting to 3 seconds.
        return prefs.getInt("continue_play_time", 3);
    }

    /** 加载超时时间，单位 ms */
    public int getLoadingTimeout(String codeId) {
        // A missing timeout for this code id gives 5000 ms, the same default as the skip times.
        return prefs.getInt("loading_timeout_" + codeId, 5000);
    }
}
