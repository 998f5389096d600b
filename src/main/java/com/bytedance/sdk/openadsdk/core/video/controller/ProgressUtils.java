/*
 * Turns a position and a duration into a whole percent, truncating toward zero. Example: 59999 of
 * 60000 ms gives 99.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

public class ProgressUtils {
    public static class Percent {
        /**
         * @return 播放进度百分比，时长不大于 0 时为 0
         */
        public static int of(long position, long duration) {
            return duration <= 0 ? 0 : (int) (position * 100 / duration);
        }
    }
}
