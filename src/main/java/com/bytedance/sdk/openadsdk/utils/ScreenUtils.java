/*
 * Reads width and height from the resources' display metrics, so in tests Robolectric qualifiers
 * such as w1080dp-h2400dp set them.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * @return 屏幕宽高 {width, height}，单位 px
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
