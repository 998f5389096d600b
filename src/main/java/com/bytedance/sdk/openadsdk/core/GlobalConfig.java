/*
 * Holds one process-wide switch that picks where paused playback resumes. The field is volatile,
 * so a value set on one thread is seen by readers on other threads.
 */
package com.bytedance.sdk.openadsdk.core;

public class GlobalConfig {
    private static volatile boolean resumeFromPosition = false;

    /**
     * @return true 时暂停后从播放器自身的位置恢复，false 时从最后记录的进度恢复
     */
    public static boolean isResumeFromPosition() {
        return resumeFromPosition;
    }

    public static void setResumeFromPosition(boolean resumeFromPosition) {
        GlobalConfig.resumeFromPosition = resumeFromPosition;
    }
}
