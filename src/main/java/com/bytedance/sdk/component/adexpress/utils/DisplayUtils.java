/*
 * Reports whether the context's current resource configuration is in landscape orientation. The
 * configuration is read fresh on every call.
 */
package com.bytedance.sdk.component.adexpress.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
