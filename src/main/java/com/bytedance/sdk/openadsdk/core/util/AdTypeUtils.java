/*
 * Checks whether an ad type code equals the interaction constant, 2.
 */
package com.bytedance.sdk.openadsdk.core.util;

public class AdTypeUtils {
    public static final int AD_TYPE_INTERACTION = 2;

    public static boolean isInteractionType(int adType) {
        return adType == AD_TYPE_INTERACTION;
    }
}
