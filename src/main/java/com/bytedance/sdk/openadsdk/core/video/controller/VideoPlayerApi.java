/*
 * Holds only an empty marker interface, with no methods to call.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

public interface VideoPlayerApi {
    /**
     * The player that a listener callback comes from.
     */
    interface Player {
    }
}
