/*
 * Abstract base holding a video ad's playback state and its layout, engine and tracker references,
 * with small steps that call into the engine and layout. The reference fields are never assigned
 * here, and the lifecycle hooks are left to subclasses. Most helpers null-check the engine or
 * layout, but runWhenReady expects videoLayout to be set. Positions are in ms: currentPosition is
 * where restarts resume, and maxPosition is the furthest point reached.
 */
package com.bytedance.sdk.openadsdk.core.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.tracking.VideoTracker;
import com.bytedance.sdk.openadsdk.core.video.controller.VideoCallbacks;
import com.bytedance.sdk.openadsdk.core.video.controller.VideoData;
import com.bytedance.sdk.openadsdk.core.video.controller.VideoPlayerEngine;
import com.bytedance.sdk.openadsdk.core.video.layout.NativeVideoLayout;
import com.bytedance.sdk.openadsdk.options.VideoOptions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state and the playback steps that video controllers share.
 */
public abstract class BaseVideoController implements VideoCallbacks {
    /**
     * Main-looper handler, so runnables posted to it run on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Simple name of the concrete subclass at runtime, not BaseVideoController's.
     */
    protected final String tag = getClass().getSimpleName();
    protected final AdModel adModel;
    protected final ViewGroup containerView;

    protected NativeVideoLayout videoLayout;
    protected VideoPlayerEngine playbackEngine;
    protected VideoTracker statsManager;
    protected VideoCallbacks.VideoListener videoListener;
    /**
     * Final and created once, so bindVideoOptions writes the play mode into the same object in
     * place.
     */
    protected final VideoData.VideoConfig videoConfig = new VideoData.VideoConfig();
    protected VideoOptions defaultOptions;

    protected long currentPosition;
    protected long duration;
    protected long maxPosition;
    /**
     * Position that seekToStartPosition plays from; 0 means the beginning.
     */
    protected long startPosition = 0L;
    protected boolean isPrepared;
    protected boolean isMuted;
    protected boolean playEndMarked;
    protected boolean shouldPauseOnSwitch = true;
    // Whether the video's root view is shown; each change calls onVisibilityChanged.
    protected final AtomicBoolean isVisible = new AtomicBoolean(false);

    public BaseVideoController(Context context, AdModel adModel, ViewGroup containerView) {
        this.adModel = adModel;
        this.containerView = containerView;
    }

    public abstract boolean isPlayable();

    public abstract boolean playVideoUrl(VideoData.VideoInfo videoInfo);

    public abstract void resumePlayback();

    public abstract void releaseResources();

    public abstract void onStop();

    public abstract void onVideoStopped(boolean flag, int showState);

    public abstract void onVisibilityChanged();

    public void setVideoListener(VideoCallbacks.VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Called by the root view when it is shown or hidden.
     */
    public void updateVisibility(boolean shown) {
        // getAndSet swaps atomically and returns the old value, so the hook runs only on a real
        // change. Hiding an already hidden view does nothing.
        if (isVisible.getAndSet(shown) != shown) {
            onVisibilityChanged();
        }
    }

    protected void bindVideoOptions(VideoOptions options) {
        // Null options leave the previous defaults, play mode and mute state unchanged.
        if (options == null) {
            return;
        }
        defaultOptions = options;
        videoConfig.playMode = options.getPlayMode();
        isMuted = options.isMuted();
    }

    protected VideoOptions getDefaultOptions() {
        return defaultOptions;
    }

    protected void loadVideo(VideoOptions options) {
        // The engine picks up a url from options only when they are a VideoInfo.
        if (playbackEngine != null) {
            playbackEngine.setOptions(options);
        }
    }

    protected void seekToStartPosition() {
        startFrom(startPosition);
    }

    protected void onSeekUpdate(long position, long duration) {
        // Keeps the furthest position seen, and the duration argument is not used. Example:
        // seeking back from 40000 to 10000 leaves maxPosition at 40000.
        maxPosition = Math.max(maxPosition, position);
    }

    protected void resetVideoState() {
        // Clears the per-video counters but keeps startPosition, the mute state and all
        // references.
        currentPosition = 0;
        duration = 0;
        maxPosition = 0;
        isPrepared = false;
        playEndMarked = false;
    }

    /**
     * The new engine renders to the layout's render view.
     */
    protected void prepareVideoState() {
        if (videoLayout != null) {
            // Routes the render view's surface to the current engine. A null engine only clears
            // the view's engine.
            videoLayout.getRenderView().setEngine(playbackEngine);
        }
    }

    /**
     * Runs the action once the render view is attached to a window.
     */
    protected void runWhenReady(final Runnable action) {
        // The cast works because the layout's render view is a TextureView.
        View renderView = (View) videoLayout.getRenderView();
        if (renderView.isAttachedToWindow()) {
            action.run();
            return;
        }
        renderView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The listener removes itself before running the action, so the action runs once
                // even if the view is attached again later.
                v.removeOnAttachStateChangeListener(this);
                action.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    protected void ensurePlaybackStarted() {
        // Restarts from currentPosition only when the engine is not in the playing state, so a
        // playing video is not seeked again.
        if (playbackEngine != null && !playbackEngine.isPlaying()) {
            startFrom(currentPosition);
        }
    }

    protected void resumeAfterSwitch() {
        // Unlike ensurePlaybackStarted, this always calls start. For a prepared engine, start also
        // seeks when the position differs.
        startFrom(currentPosition);
    }

    protected void pauseVideo() {
        if (playbackEngine != null) {
            playbackEngine.pause();
        }
    }

    protected void startFrom(long position) {
        if (playbackEngine != null) {
            // first is false, so an engine with a working player resumes or seeks in place. With
            // no player, or after an error, the engine prepares anyway.
            playbackEngine.start(false, position, isMuted);
        }
    }

    protected void handlePlayError(VideoData.PlayError error) {
        // Shows the layout's error view when a layout exists.
        if (videoLayout != null) {
            videoLayout.showErrorView();
        }
    }

    protected long getPlayPosition() {
        return currentPosition;
    }
}
