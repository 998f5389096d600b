/*
 * Plain data holders for playback: a mutable config of play mode and player info, an immutable
 * error, and a VideoInfo. VideoInfo adds a url, a size, a start position and a play type to
 * VideoOptions.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import com.bytedance.sdk.openadsdk.options.VideoOptions;

public class VideoData {
    public static class VideoConfig {
        public int playMode;
        public String playerInfo;
    }

    public static class PlayError {
        private final int errorCode;
        private final int extraCode;
        private final String errorMessage;

        /**
         * Codes are stored as given. The engine passes MediaPlayer's what and extra values, or
         * MEDIA_ERROR_UNKNOWN with 0 when preparing throws.
         */
        public PlayError(int errorCode, int extraCode, String errorMessage) {
            this.errorCode = errorCode;
            this.extraCode = extraCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getExtraCode() {
            return extraCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * The video to play, with the options it plays with.
     */
    public static class VideoInfo extends VideoOptions {
        private final String url;
        private final int videoWidth;
        private final int videoHeight;
        /**
         * Mutable, and 0 until set.
         */
        private long startPosition;
        private int playType;

        /**
         * Url and size are fixed at construction; the start position and play type are set
         * afterwards.
         */
        public VideoInfo(String url, int videoWidth, int videoHeight) {
            this.url = url;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }

        public String getUrl() {
            return url;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public long getStartPosition() {
            return startPosition;
        }

        public void setStartPosition(long startPosition) {
            this.startPosition = startPosition;
        }

        public void setPlayType(int playType) {
            this.playType = playType;
        }
    }
}
