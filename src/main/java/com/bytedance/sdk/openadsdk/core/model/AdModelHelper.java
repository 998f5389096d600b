/*
 * Reads the video's fit_container flag. The result is false when either the video object or the
 * flag is absent.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

public class AdModelHelper {
    /**
     * @return 视频是否按容器尺寸显示
     */
    public static boolean isFitContainer(AdModel model) {
        JSONObject video = model.getVideoMeta();
        return video != null && video.optBoolean("fit_container");
    }
}
