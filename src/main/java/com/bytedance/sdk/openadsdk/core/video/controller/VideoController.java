/*
 * Plays one ad video through a VideoPlayerEngine. It feeds the engine's callbacks into progress
 * state, tracking events, state reports and the on-screen layout. playVideoUrl creates the engine,
 * registers playerListener, resets state and defers the start until the render view is ready. Most
 * UI work is posted to handler. A load-timeout runnable is armed when a seek completes and is
 * cancelled by the resume, progress, completion, stop and error callbacks and by release. Size
 * callbacks pick one of several sizing methods, each of which sets layout params on the layout's
 * TextureView or SurfaceView. releaseResources clears the engine, so playVideoUrl can create a new
 * one.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.tracking.TrackingData;
import com.bytedance.sdk.openadsdk.core.tracking.VideoTracker;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.core.video.layout.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.options.VideoOptions;
import com.bytedance.sdk.openadsdk.view.VideoRootView;
import com.iab.omid.library.bytedance2.adsession.FriendlyObstructionPurpose;

/**
 * Subclasses can hook onProgressTick, which the load-timeout runnable calls just before it
 * notifies videoListener.
 */
public class VideoController extends BaseVideoController {
    /**
     * Read once from the model. Its String form is the key for the skip-time and loading-timeout
     * settings lookups.
     */
    private final int codeId;
    private final VideoOptions videoOptions;
    /**
     * Gets coarse states through onTick. It may be null, and every call site checks it first.
     */
    private VideoController.ProgressCallback listener;

    /**
     * Wall-clock milliseconds, set in startPlayback both before and inside the deferred start.
     * finishPlayback subtracts it to get playedDuration.
     */
    private long startTime = 0;
    /**
     * Zeroed by playVideoUrl and set only in finishPlayback. It is passed to videoListener's
     * onComplete and onError.
     */
    private long playedDuration = 0;
    /**
     * Once set by finishPlayback, nothing in this class clears it. It blocks further position
     * snapping and the start reporting in onVisibilityChanged and resumePlayback.
     */
    private boolean finished = false;

    /**
     * True when the URL given to playVideoUrl does not begin with "http", so https URLs also count
     * as remote.
     */
    protected boolean isLocalFile = false;

    /**
     * Registered with each engine that playVideoUrl creates. refreshVideoSize also calls it
     * directly.
     */
    final VideoPlayerEngine.Listener playerListener = new VideoPlayerEngine.Listener() {
        // Lets the near-end check in the two-argument progress callback trigger onPlayerFinished
        // at most once. The field is never reset, so this holds for the controller's lifetime, but
        // a direct finish callback from the engine can still run as well.
        private boolean isFinishPending = true;

        @Override
        public void onPlayerStateEvent(VideoPlayerApi.Player player, int state) {

        }

        @Override
        public void onPlayerPrepared(VideoPlayerApi.Player player) {

        }

        @Override
        public void onPlayerFinished(VideoPlayerApi.Player player) {
            // Only the tracker event and finishPlayback are posted to handler. The tracking,
            // report and listener calls below run at once on the calling thread, so they can
            // happen before finishPlayback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statsManager != null) {
                        // A tracker exception is swallowed here so that finishPlayback still runs
                        // in the same runnable.
                        try {
                            statsManager.trackEvent(9);
                        }catch (Exception ignored){}
                    }
                    finishPlayback();
                }
            });

            // Both complete and end are recorded with the same position, read once at callback
            // time.
            final TrackingData adRecord = adModel.getTrackingData();
            if (adRecord != null && adRecord.getEventTracker() != null) {
                long playPosition = getPlayPosition();
                adRecord.getEventTracker().onComplete(playPosition);
                adRecord.getEventTracker().onPlayEnd(playPosition);
            }
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 5);
            if (listener != null) {
                listener.onTick(3);
            }
        }

        @Override
        public void onPlayerResumed(VideoPlayerApi.Player player) {
            // Cancels any load timeout that scheduleTimeoutCheck armed, because playback has
            // resumed.
            handler.removeCallbacks(timeoutRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onPlayerPaused(VideoPlayerApi.Player player) {
            // Pause is recorded at the stored currentPosition, not at a position queried from the
            // engine.
            final TrackingData adRecord = adModel.getTrackingData();
            if (adRecord != null && adRecord.getEventTracker() != null) {
                adRecord.getEventTracker().onPause(currentPosition);
            }
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 3);
            if (statsManager != null) {
                statsManager.trackEvent(0);
            }
            if (listener != null) {
                listener.onTick(2);
            }
        }

        @Override
        public void onPlayerBuffering(VideoPlayerApi.Player player) {
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 0);
            if (statsManager != null) {
                statsManager.trackEvent(1);
            }
            if (listener != null) {
                listener.onTick(1);
            }
        }

        @Override
        public void onPlayerProgress(VideoPlayerApi.Player player, long position) {
            // Clears the flag that onPlayerSeekComplete sets, and cancels the timeout that the
            // seek armed.
            isPrepared = false;
            handler.removeCallbacks(timeoutRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.hideLoading();
                    }
                }
            });

            // While isVisible is false, the reported position is stored as startPosition, the
            // options are reloaded and playback seeks back to it.
            if (!isVisible.get()) {
                startPosition = position;
                loadVideo(videoOptions);

                // 拖动到相应位置
                seekToStartPosition();
            }

            if (statsManager != null) {
                statsManager.trackPlaying();
            }

            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 0);
        }

        @Override
        public void onPlayerCompletion(VideoPlayerApi.Player player, boolean isComplete) {
            // Only cancels the timeout and hides loading. Finishing work is done in
            // onPlayerFinished.
            handler.removeCallbacks(timeoutRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.hideLoading();
                    }
                }
            });
        }
        @Override
        public void onPlayerStopped(VideoPlayerApi.Player player, int stopPosition) {
            isPrepared = false;
            handler.removeCallbacks(timeoutRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.hideLoading();
                    }
                }
            });
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 0);
            if (statsManager != null) {
                statsManager.trackEvent(5);
            }
        }
        @Override
        public void onPlayerError(VideoPlayerApi.Player player, VideoData.PlayError result) {
            // The error code, extra code and message are logged before any state changes.
            com.bytedance.sdk.component.utils.Logger.error(tag, "onError: " + result.getErrorCode() + "," + result.getExtraCode() + "," + result.getErrorMessage());
            handler.removeCallbacks(timeoutRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.hideLoading();
                    }

                    if (videoListener != null) {
                        // The percent is computed when the runnable runs, from whatever
                        // currentPosition and duration hold at that time.
                        videoListener.onError(playedDuration, ProgressUtils.Percent.of(currentPosition, duration));
                    }
                }
            });
            // The base-class error handling runs before the state report, the tracker event and
            // the onTick(4) notification.
            handlePlayError(result);
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 6);
            if (statsManager != null) {
                statsManager.trackEvent(14);
            }
            if (listener != null) {
                listener.onTick(4);
            }
        }
        @Override
        public void onPlayerSeekComplete(VideoPlayerApi.Player player, final int width, final int height, final int position) {
            // Marks the player prepared, arms the load timeout and shows loading. The next resume,
            // progress, completion, stop or error callback hides loading again and cancels the
            // timeout.
            isPrepared = true;
            scheduleTimeoutCheck();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoLayout != null) {
                        videoLayout.showLoading();
                    }
                }
            });
            com.bytedance.sdk.openadsdk.report.video.VideoStateReporter.report(adModel, 3);
            if (statsManager != null) {
                statsManager.trackEvent(4);
            }
        }

        @Override
        public void onPlayerSizeChanged(VideoPlayerApi.Player player, int width, int height) {
            // The width and height arguments are ignored, which is why refreshVideoSize can pass
            // null, 0, 0. The real size is read from the engine on the main handler, and the
            // resize is then posted back to handler.
            com.bytedance.sdk.component.utils.HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (playbackEngine == null) {
                        return;
                    }

                    final float videoWidth;
                    final float videoHeight;
                    try {
                        videoWidth = playbackEngine.getVideoWidth();
                        videoHeight = playbackEngine.getVideoHeight();
                    } catch (Throwable e) {
                        com.bytedance.sdk.component.utils.Logger.error(tag, e.getMessage());
                        return;
                    }
                    // A zero dimension skips resizing, because every sizing method divides by the
                    // video width or height.
                    if (videoWidth == 0 || videoHeight == 0){
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Not fully cached: changeVideoSize fits the video inside the
                            // container. Cached, not fit-container and play mode not 4: scale mode
                            // 3 uses a forced changeSize, 0 uses changeSizeInternal and any other
                            // value uses changeSizeFitted. Otherwise a forced changeSize runs.
                            if (!isBufferComplete()) {
                                changeVideoSize(videoWidth, videoHeight);
                            } else if (!com.bytedance.sdk.openadsdk.core.model.AdModelHelper.isFitContainer(adModel) && videoConfig.playMode != 4 ) {
                                if (adModel.getScaleMode() == 3) {
                                    changeSize(true, videoWidth, videoHeight);
                                } else if (adModel.getScaleMode() == 0) {
                                    changeSizeInternal(videoWidth, videoHeight);
                                } else {
                                    changeSizeFitted(videoWidth, videoHeight);
                                }
                            } else {
                                changeSize(true, videoWidth, videoHeight);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onPlayerProgress(VideoPlayerApi.Player player, long position, long duration) {
            // Ticks within 50 ms of currentPosition in either direction are dropped. For example,
            // with currentPosition 1000, position 1040 is ignored and 1060 is processed.
            if (Math.abs(position - currentPosition) < 50) {
                return;
            }

            // The options are reloaded on every accepted tick, before the seek and progress
            // updates.
            loadVideo(videoOptions);

            onSeekUpdate(position, duration);

            // 记录播放进度
            updateProgress(position, duration);

            // 记录广告数据中的播放进度
            final TrackingData adRecord = adModel.getTrackingData();
            if (adRecord != null && adRecord.getEventTracker() != null) {
                // The tracker also receives statsManager, which may be null here.
                adRecord.getEventTracker().onProgress(position, duration, statsManager);
            }

            // 剩余不足 500ms 时按播放完成处理，只触发一次
            if (isFinishPending && duration - position < 500L) {
                // The flag is cleared before the call, so the finish handling cannot fire again
                // from a later tick. For example, with duration 15000, position 14600 leaves 400
                // ms, which is under 500, so playback finishes here.
                isFinishPending = false;
                onPlayerFinished(player);
            }
        }

        @Override
        public void onPlayerVideoSize(int width, int height) {
            // Rebinds the options, copies the engine's player info into videoConfig and resets
            // state before reloading. isVisible is cleared here, so later single-argument progress
            // callbacks take the reload-and-seek branch while it stays false.
            bindVideoOptions(videoOptions);
            videoConfig.playerInfo = playbackEngine.getPlayerInfo();

            // 恢复初始化状态
            resetVideoState();
            isVisible.set(false);

            loadVideo(videoOptions);
        }
    };

    /**
     * Options and config must reach the engine before start. The start itself waits in
     * runWhenReady and checks the engine again, because a release can null it in the meantime.
     */
    private void startPlayback() {
        // The cover is hidden and then shown again before the engine starts.
        playbackEngine.setOptions(getDefaultOptions());
        playbackEngine.setConfig(videoConfig);

        startTime = System.currentTimeMillis();

        videoLayout.setCoverVisibility(View.GONE);
        videoLayout.setCoverVisibility(View.VISIBLE);

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (playbackEngine == null) {
                    return;
                }

                // Overwrites the earlier startTime, so playedDuration is measured from the real
                // engine start whenever this runnable runs.
                startTime = System.currentTimeMillis();
                videoLayout.setControlVisibility(View.VISIBLE);
                // Starts at currentPosition, which playVideoUrl has already set to the start
                // position when that was positive.
                playbackEngine.start(true, currentPosition, isMuted);
            }
        });
    }

    /**
     * Posted only by scheduleTimeoutCheck. With no videoListener it does nothing, not even the
     * onProgressTick hook.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoListener != null) {
                onProgressTick();
                videoListener.onLoadTimeout();
            }
        }
    };

    /**
     * Empty here. It is called only from timeoutRunnable, right before onLoadTimeout.
     */
    protected void onProgressTick()
    {

    }
    public VideoController(Context context, ViewGroup container, AdModel model, VideoOptions videoOptions) {
        super(context, model, container);

        this.videoOptions = videoOptions;
        this.codeId = model.getCodeId();

        // The measurement session starts only when the model has it enabled, tracking data exists
        // and a container is present. A statsManager already set by the base class is reused, not
        // replaced.
        if (model.isOmEnabled()) {
            final TrackingData trackingData = model.getTrackingData();
            if (trackingData != null && this.containerView != null) {
                if (this.statsManager == null) {
                    this.statsManager = VideoTracker.create();
                }
                // The session observes containerView with the model's verification info.
                // playVideoUrl later registers friendly obstructions on this same manager.
                this.statsManager.startSession(this.containerView, trackingData.getVerificationInfo());
            }
        }

        // The layout takes the application context, while its root view takes the passed context.
        // This controller is wired in both as a constructor argument and through setController.
        this.videoLayout = new NativeVideoLayout(context.getApplicationContext(), new VideoRootView(context), true, Gravity.CENTER, adModel, this);
        this.videoLayout.setController(this);
    }

    @Override
    public boolean isPlayable() {
        // Always true for this controller, whatever the model holds.
        return true;
    }

    private boolean isBufferComplete() {
        // Exact float comparison: any cache percent below 100, such as 99.9, counts as not
        // complete and routes resizing to changeVideoSize.
        return adModel.getCachePercent() == 100.0F;
    }

    private boolean isRenderBlocked() {
        // Interaction ad types are blocked when interaction info exists, and other types when
        // playable info exists. The result is also true when there is no render view, no engine,
        // or the render type is 1.
        boolean blocked = (com.bytedance.sdk.openadsdk.core.util.AdTypeUtils.isInteractionType(adModel.getAdType()) ? adModel.getInteractionInfo() != null : adModel.getPlayableInfo() != null);
        return getVideoStatus() == null || playbackEngine == null || blocked || adModel.getRenderType() == 1;
    }

    private void finishPlayback() {
        // Without a layout this returns before anything is reported, so onComplete and
        // playEndMarked are skipped as well.
        if (videoLayout == null) {
            return;
        }

        handler.removeCallbacks(timeoutRunnable);
        videoLayout.hideLoading();
        // For example, startTime 10000 and a current time of 25000 give a playedDuration of 15000
        // ms.
        playedDuration = System.currentTimeMillis() - startTime;

        // The finished flag makes the snap of position to duration happen only once per controller.
        // playedDuration, the onComplete callback and playEndMarked still update on every call.
        if (!finished) {
            finished = true;

            // Snapping both current and max position to duration makes the progress update and the
            // onComplete call below report the full length.
            currentPosition =  maxPosition = duration;
            updateProgress(duration, duration);
            bindVideoOptions(videoOptions);
        }

        if (videoListener != null) {
            videoListener.onComplete(playedDuration, ProgressUtils.Percent.of(currentPosition, duration));
        }

        // 标记为播放完成
        playEndMarked = true;
    }
    private void scheduleTimeoutCheck() {
        // Modes 1 and 2 take the continue-play setting in seconds (3 becomes 3000 ms). Mode 4
        // takes the per-code loading timeout as milliseconds. Any other mode waits 5000 ms.
        int playMode = videoConfig.playMode;
        int timeoutMillSeconds;
        if (playMode == 2 || playMode == 1) {
            int continuePlayTimeSeconds = com.bytedance.sdk.openadsdk.core.SdkContext.getSettings().getContinuePlayTime();
            timeoutMillSeconds = continuePlayTimeSeconds * 1000;
        } else if (playMode == 4) {
            timeoutMillSeconds = com.bytedance.sdk.openadsdk.core.SdkContext.getSettings().getLoadingTimeout(String.valueOf(codeId));
        } else {
            timeoutMillSeconds = 5000;  // 兜底超时5秒
        }
        // The pending timeout is removed before posting, so at most one timeout is ever queued.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutMillSeconds);
    }

    /**
     * Records the tracker event only. The engine is not paused here.
     */
    public void onVideoPaused() {
        if (statsManager != null) {
            statsManager.trackEvent(13);
        }
    }

    public void refreshVideoSize() {
        // Reuses the size-changed path. The real size is read from the engine, so the null player
        // and zero sizes are never used.
        playerListener.onPlayerSizeChanged(null, 0, 0);
    }

    public void onVideoResumed() {
        if (statsManager != null) {
            statsManager.trackEvent(2);
        }
    }

    /**
     * Returns the render view that every sizing method resizes, or null when no layout exists.
     */
    public RenderViews.RenderView getVideoStatus() {
        if (videoLayout != null) {
            return videoLayout.getRenderView();
        }
        return null;
    }

    public void onVisibilityChanged() {
        // Start is reported only before playback has finished and while the view is visible, at
        // the position from getPlayPosition.
        if (!finished && isVisible.get()) {
            ensurePlaybackStarted();
            // 开始播放统计
            final TrackingData adRecord = adModel.getTrackingData();
            if (adRecord != null && adRecord.getEventTracker() != null) {
                adRecord.getEventTracker().onStart(getPlayPosition());
            }
        }
    }

    @Override
    public void onStop() {
        // Stopping is the same as a full release, so a later playVideoUrl can build a new engine.
        releaseResources();
    }

    @Override
    public void releaseResources() {
        // videoLayout and statsManager are released even when no engine was created; a repeated
        // release finds them already released.
        if (playbackEngine != null) {
            playbackEngine.release();
            // Nulling the engine lets playVideoUrl accept a new URL, and makes the deferred start
            // and the size callbacks exit early.
            playbackEngine = null;
        }

        // 释放 videoLayout
        if (videoLayout != null) {
            videoLayout.release();
        }

        handler.removeCallbacks(timeoutRunnable);
        // Passing null clears every pending runnable and message on handler, including posted
        // loading and progress UI updates, not just the timeout.
        handler.removeCallbacksAndMessages(null);

        // 释放 statsManager
        if (statsManager != null) {
            statsManager.release();
        }
    }

    @Override
    public void resumePlayback() {
        // Overlays are reset first so no end or error view remains over resumed video.
        if (videoLayout != null) {
            videoLayout.resetViews();
            videoLayout.hideEndView();
            videoLayout.hideErrorView();
        }

        if (playbackEngine != null) {
            if (playbackEngine.isPaused()) {
                // For a paused engine: with shouldPauseOnSwitch set, the global flag chooses
                // between restarting from the engine's own position and resumeAfterSwitch. Without
                // it, only defaultOptions are rebound and the engine is not restarted here.
                if (shouldPauseOnSwitch) {
                    if (com.bytedance.sdk.openadsdk.core.GlobalConfig.isResumeFromPosition()) {
                        // Play state 3 is set before the start call that uses the engine's current
                        // position.
                        playbackEngine.setPlayState(3);
                        playbackEngine.start(false, playbackEngine.getCurrentPosition(), isMuted);
                    } else {
                        resumeAfterSwitch();
                    }
                } else {
                    bindVideoOptions(defaultOptions);
                }
            } else {
                // 恢复播放
                playbackEngine.start(false, currentPosition, isMuted);
            }
        }

        // The start event is reported only until playback has finished and while the view is
        // visible.
        if (!finished && isVisible.get()) {
            ensurePlaybackStarted();
            // 开始播放统计
            final TrackingData adRecord = adModel.getTrackingData();
            if (adRecord != null && adRecord.getEventTracker() != null) {
                adRecord.getEventTracker().onStart(getPlayPosition());
            }
        }
    }
    /**
     * 按容器尺寸调整视频尺寸
     */
    protected void changeSize(boolean force, float videoWidth, float videoHeight) {
        // force skips the blocked check, and every caller here passes true. The raw video size is
        // applied first, then scaled by the smaller ratio. For example, container 1000x400 and
        // video 1000x500 give scales 1.0 and 0.8, so the view becomes 800x400.
        try {
            if (isRenderBlocked() && !force) {
                return;
            }
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams((int) videoWidth, (int) videoHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (getVideoStatus() != null) {
                if (getVideoStatus() instanceof TextureView) {
                    ((TextureView) getVideoStatus()).setLayoutParams(layoutParams);
                } else if (getVideoStatus() instanceof SurfaceView) {
                    ((SurfaceView) getVideoStatus()).setLayoutParams(layoutParams);
                }

                ViewGroup.LayoutParams linearParams = containerView.getLayoutParams();
                int imageH = containerView.getHeight();
                int imageW = containerView.getWidth();
                // With a container height of zero or less, the view keeps the raw video size set
                // above.
                if (imageH > 0) {
                    float widthScale = imageW / videoWidth;
                    float heightScale = imageH / videoHeight;

                    float scale = Math.min(widthScale, heightScale);
                    if (linearParams != null) {
                        layoutParams.width = (int) (videoWidth * scale);
                        layoutParams.height = (int) (videoHeight * scale);
                        if (getVideoStatus() instanceof TextureView) {
                            ((TextureView) getVideoStatus()).setLayoutParams(layoutParams);
                        } else if (getVideoStatus() instanceof SurfaceView) {
                            ((SurfaceView) getVideoStatus()).setLayoutParams(layoutParams);
                        }
                        // Only play mode 4 resizes the container itself to the scaled size.
                        if (videoConfig.playMode == 4) {
                            linearParams.width = layoutParams.width;
                            linearParams.height = layoutParams.height;
                            containerView.setLayoutParams(linearParams);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            com.bytedance.sdk.component.utils.Logger.error(tag, "changeSize error", e);
        }
    }

    /**
     * 尺寸适应
     */
    private void changeSizeInternal(float videoWidth, float videoHeight) {
        try {
            // Orientation 1 is passed as isVideoHorizontal, with the full screen size as bounds.
            // Any failure is silently ignored.
            if (getVideoStatus() == null || playbackEngine == null) {
                return;
            }

            boolean allowRotate = adModel.getOrientation() == 1;
            int[] screen = com.bytedance.sdk.openadsdk.utils.ScreenUtils.getScreenSize(com.bytedance.sdk.openadsdk.core.SdkContext.getContext());
            changeSizeByRatio(screen[0], screen[1], videoWidth, videoHeight, allowRotate);
        } catch (Throwable tb) {
        }
    }

    /**
     * @param videoWidth 视频宽
     * @param videoHeight 视频高
     * 函数功能：视频尺寸横竖屏适配
     **/
    private void changeSizeFitted(float videoWidth, float videoHeight) {
        try {
            // When the orientation does not match the video shape, resizing goes to
            // changeSizeByRatio. Otherwise the view is sized by exact aspect ratio or to the full
            // screen.
            if (isRenderBlocked()) {
                return;
            }

            boolean sizedByRatio = false; //标记是否按 9:16 / 16:9 比例调整显示尺寸，false 时使用屏幕尺寸
            int realVideoViewHeight = 0;
            int realVideoViewWidth = 0;

            int[] screenSize = com.bytedance.sdk.openadsdk.utils.ScreenUtils.getScreenSize(com.bytedance.sdk.openadsdk.core.SdkContext.getContext());

            boolean allowRotate = adModel.getOrientation() == 1;
            float screenWidth = screenSize[0];
            float screenHeight = screenSize[1];

            // Orientation 1 with a landscape video fills the screen width, and other orientations
            // with a portrait video fill the screen height. Both return at once.
            if (allowRotate) {
                if (videoWidth > videoHeight) {
                    changeSizeByRatio(screenWidth, screenHeight, videoWidth, videoHeight, true);
                    return;
                }
            } else {
                if (videoWidth < videoHeight) {
                    changeSizeByRatio(screenWidth, screenHeight, videoWidth, videoHeight, false);
                    return;
                }
            }

            float videoRatio = videoWidth / videoHeight;
            float viewRatio = screenWidth / screenHeight;
            float AD_16_9 = 1.7777778f;
            float AD_9_16 = 0.5625f;

            if (allowRotate) {
                // An exact float match is needed. For example, a 1080x1920 video gives exactly
                // 0.5625, and on a 1080x2400 screen (ratio 0.45) the view becomes 1350x2400.
                if (viewRatio < AD_9_16 && videoRatio == AD_9_16) {
                    realVideoViewWidth = (int) (9 * screenHeight / 16);
                    realVideoViewHeight = (int) screenHeight;
                    sizedByRatio = true;
                }
            } else {
                if (viewRatio > AD_16_9 && videoRatio == AD_16_9) {
                    realVideoViewWidth = (int) screenWidth;
                    realVideoViewHeight = (int) (9 * screenWidth / 16);
                    sizedByRatio = true;
                }
            }

            // If no exact-ratio case matched, the view takes the full screen size.
            if (!sizedByRatio) {
                realVideoViewHeight = (int) screenHeight;
                realVideoViewWidth = (int) screenWidth;
            }

            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(realVideoViewWidth, realVideoViewHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (getVideoStatus() != null) {
                if (getVideoStatus() instanceof TextureView) {
                    ((TextureView) getVideoStatus()).setLayoutParams(layoutParams);
                } else if (getVideoStatus() instanceof SurfaceView) {
                    ((SurfaceView) getVideoStatus()).setLayoutParams(layoutParams);
                }
                // Unlike changeSize, the container is resized here whenever its params exist, in
                // any play mode.
                ViewGroup.LayoutParams groupLayoutParams = containerView.getLayoutParams();
                if (groupLayoutParams != null) {
                    groupLayoutParams.height = realVideoViewHeight;
                    groupLayoutParams.width = realVideoViewWidth;
                    containerView.setLayoutParams(groupLayoutParams);
                }
            }
        } catch (Throwable e) {
            com.bytedance.sdk.component.utils.Logger.error(tag, "changeSize error", e);
        }
    }

    @Override
    public boolean playVideoUrl(@NonNull VideoData.VideoInfo videoInfo) {
        // One engine per controller at a time. A second call before releaseResources returns false
        // without changing anything.
        if (playbackEngine != null) {
            com.bytedance.sdk.component.utils.Logger.error(tag, "playVideoUrl: already invoked");
            return false;
        }

        if (TextUtils.isEmpty(videoInfo.getUrl())) {
            com.bytedance.sdk.component.utils.Logger.error(tag, "No video info");
            return false;
        }

        // The options are bound before the play type is set and before any state reset.
        bindVideoOptions(videoInfo);

        videoInfo.setPlayType(1);
        this.isLocalFile = !videoInfo.getUrl().startsWith("http");

        // 发起播放统计
        if (statsManager != null) {
            int delay;
            // Play mode 1 uses the per-code skip time and other modes use the default skip time.
            // trackLoaded gets whether the delay is positive and the value in seconds, so 5000
            // becomes true and 5.0.
            int playMode = videoConfig.playMode;
            if (playMode == 1) {
                delay = com.bytedance.sdk.openadsdk.core.SdkContext.getSettings().getSkipTime(String.valueOf(codeId));
            } else {
                delay = com.bytedance.sdk.openadsdk.core.SdkContext.getSettings().getDefaultSkipTime(String.valueOf(codeId));
            }
            if (containerView != null) {
                // The layout goes in the container first, so that its loading container is found.
                videoLayout.attachContainer(containerView);
                View rootView = (View) containerView.getParent();
                if (rootView != null) {
                    try {
                        View quitButton = rootView.findViewById(com.bytedance.sdk.openadsdk.utils.ViewIds.QUIT_BUTTON);
                        View loadingContainer = rootView.findViewById(com.bytedance.sdk.openadsdk.utils.ViewIds.LOADING_CONTAINER);
                        statsManager.addFriendlyObstruction(loadingContainer, FriendlyObstructionPurpose.OTHER);
                        statsManager.addFriendlyObstruction(quitButton, FriendlyObstructionPurpose.OTHER);
                    } catch (Throwable ignored) {
                    }
                }
            }
            statsManager.trackLoaded(delay > 0, delay / 1000f); // 发起播放
        }
        // 恢复初始化状态
        resetVideoState();

        // A start position of zero or less keeps the reset position. A positive one also raises
        // maxPosition, for example from 0 to 4000.
        if (videoInfo.getStartPosition() > 0) {
            // 起播位置
            currentPosition = videoInfo.getStartPosition();
            maxPosition = Math.max(maxPosition, currentPosition);
        }

        if (videoLayout != null) {
            videoLayout.resetViews();

            videoLayout.showPlaying();

            videoLayout.setVideoSize(videoInfo.getVideoWidth(), videoInfo.getVideoHeight());

            // The container is attached again here, whether or not the tracking branch above
            // already attached it.
            videoLayout.attachContainer(containerView);
        }

        // 创建播放引擎
        playbackEngine = new VideoPlayerEngine();
        // The listener is set before startPlayback so that the engine's earliest callbacks reach
        // this controller.
        playbackEngine.setListener(playerListener);

        prepareVideoState();

        // The played time of any earlier run is cleared before the new start.
        playedDuration = 0L;

        // 开始播放
        startPlayback();

        return true;
    }

    private void updateProgress(long position, long duration) {
        // The model, currentPosition and duration are updated at once on the calling thread. Only
        // the view and listener updates are posted.
        adModel.setPlayPosition(position);
        currentPosition = position;
        this.duration = duration;
        // The percent is computed now, so the posted runnable uses this tick's values even if the
        // fields change before it runs.
        final int percent = ProgressUtils.Percent.of(position, duration);
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoLayout.updateProgress(position, duration);
                videoLayout.updateProgressPercent(percent);
                // A listener exception is logged inside the runnable, after the layout has been
                // updated.
                try {
                    if (videoListener != null) {
                        videoListener.onProgressUpdate(position, duration);
                    }
                } catch (Throwable e) {
                    com.bytedance.sdk.component.utils.Logger.error(tag, "onProgressUpdate error: ", e);
                }
            }
        });
    }

    @Override
    public void onVideoStopped(boolean flag, int showState) {
        // Both arguments are ignored, and any stop releases everything.
        releaseResources();
    }
    /**
     * 按容器宽高等比缩放视频
     */
    private void changeVideoSize(float videoWidth, float videoHeight) {
        // Fits the video inside the container while keeping its aspect ratio. For example,
        // container 1000x500 and video 1920x1080 give ratios 1.92 and 2.16, so the height is
        // limiting and the view becomes 888x500.
        try {
            if (getVideoStatus() != null && playbackEngine != null && containerView != null) {
                int imageW = containerView.getWidth();
                int imageH = containerView.getHeight();
                float widthRatio = videoWidth / imageW;
                float heightRatio = videoHeight / imageH;
                float targetWidth;
                float targetHeight;

                if (widthRatio <= heightRatio) {
                    targetHeight = imageH;
                    targetWidth = (imageH / videoHeight) * videoWidth;
                } else {
                    targetWidth = imageW;
                    targetHeight = (imageW / videoWidth) * videoHeight;
                }

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((int) targetWidth, (int) targetHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (getVideoStatus() instanceof TextureView) {
                    ((TextureView) getVideoStatus()).setLayoutParams(layoutParams);
                } else if (getVideoStatus() instanceof SurfaceView) {
                    ((SurfaceView) getVideoStatus()).setLayoutParams(layoutParams);
                }
            }
        } catch (Throwable e) {
            com.bytedance.sdk.component.utils.Logger.error(tag, "changeVideoSizeSupportInteraction error", e);
        }
    }



    private void changeSizeByRatio(float screenWidth, float screenHeight, float videoWidth, float videoHeight, boolean isVideoHorizontal) {
        try {
            // Non-positive sizes fall back to the model's video size, and if that is also
            // non-positive nothing is changed.
            float realVideoWidth = videoWidth;
            float realVideoHeight = videoHeight;
            if (realVideoWidth <= 0 || realVideoHeight <= 0) {
                realVideoWidth = adModel.getVideoSize().getWidth();
                realVideoHeight = adModel.getVideoSize().getHeight();
            }
            if (realVideoHeight <= 0 || realVideoWidth <= 0) {
                return;
            }
            RelativeLayout.LayoutParams rl;
            // A horizontal target ignores portrait video and fills the screen width, for example
            // 1920x1080 on a 1080-wide screen gives 1080x607. A vertical target ignores landscape
            // video and fills the screen height, for example 720x1280 on a 2400-high screen gives
            // 1350x2400. A square video passes both checks.
            if (isVideoHorizontal) {
                if (realVideoWidth < realVideoHeight) {
                    // 竖向视频，则不处理
                    return;
                } else {
                    //视频宽度铺满屏宽，高度等比缩放,置于父容器正中间
                    rl = new RelativeLayout.LayoutParams((int) screenWidth, (int) (realVideoHeight * screenWidth / realVideoWidth));
                }
            } else {
                if (realVideoWidth > realVideoHeight) {
                    // 横向视频，则不处理
                    return;
                } else {
                    //视频高度铺满屏高，宽度等比缩放,置于父容器正中间
                    rl = new RelativeLayout.LayoutParams((int) (realVideoWidth * screenHeight / realVideoHeight), (int) screenHeight);
                }
            }
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (getVideoStatus() != null) {
                if (getVideoStatus() instanceof TextureView) {
                    ((TextureView) getVideoStatus()).setLayoutParams(rl);
                } else if (getVideoStatus() instanceof SurfaceView) {
                    ((SurfaceView) getVideoStatus()).setLayoutParams(rl);
                }

                ViewGroup.LayoutParams linearParams = containerView.getLayoutParams();
                int imageH = containerView.getHeight();

                // The container takes the same size only while the device is in landscape, its
                // height is positive and it has layout params.
                if (com.bytedance.sdk.component.adexpress.utils.DisplayUtils.isLandscape(com.bytedance.sdk.openadsdk.core.SdkContext.getContext())) {
                    if (imageH <= 0 || linearParams == null) {
                        return;
                    }
                    linearParams.width = rl.width;
                    linearParams.height = rl.height;
                    containerView.setLayoutParams(linearParams);
                }
            }
        } catch (Throwable tb) {
        }
    }

    @Override
    public void onVideoClick(VideoCallbacks.ClickSource source, View view) {
        // Clicks do nothing until playVideoUrl has created an engine.
        if (playbackEngine == null) {
            return;
        }

        // The click toggles playback. Playing pauses and shows the paused state. Neither playing
        // nor paused attaches the container and starts at currentPosition. Paused goes through
        // resumePlayback.
        if (playbackEngine.isPlaying()) {
            pauseVideo();

            videoLayout.updatePlayButton(true, false);
            videoLayout.showPaused();
            return;
        }

        if (!playbackEngine.isPaused()) {
            if (videoLayout != null) {
                videoLayout.attachContainer(containerView);
            }
            startFrom(currentPosition);

            if (videoLayout != null) {
                videoLayout.updatePlayButton(false, false);
            }
        } else {
            // 恢复播放
            resumePlayback();

            if (videoLayout != null) {
                videoLayout.updatePlayButton(false, false);
            }
        }
    }

    /**
     * Replaces any earlier callback. Null stops notifications, since every call checks for it.
     */
    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }
    /**
     * In this class, onTick(1) is sent from onPlayerBuffering, 2 from onPlayerPaused, 3 from
     * onPlayerFinished and 4 from onPlayerError.
     */
    public interface ProgressCallback {
        /**
         *
         * @param state 1,视频播放中；2,视频暂停；3,视频播放完毕；4,视频播放出错
         */
        void onTick(int state);
    }
}
