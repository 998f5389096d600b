/*
 * init keeps the application context rather than the one passed in, and builds the settings from
 * it. Until init runs, both getters return null, and a second init replaces both values.
 */
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

/**
 * Holds the app's context and the SDK settings. The app calls init once before it creates any
 * controller.
 */
public class SdkContext {
    private static Context context;
    private static SdkSettings settings;

    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();
        settings = new SdkSettings(context);
    }

    public static Context getContext() {
        return context;
    }

    public static SdkSettings getSettings() {
        return settings;
    }
}
