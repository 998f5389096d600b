/*
 * Builds the views in code, adding each to the root as it is created, so creation order decides
 * stacking and later views draw above earlier ones. The control bar is added last and sits at the
 * bottom. Render view clicks (when enabled) and play button clicks go to the callbacks. The show,
 * hide and update methods only set text, progress or visibility. All overlays start hidden.
 */
package com.bytedance.sdk.openadsdk.core.video.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;
import com.bytedance.sdk.openadsdk.core.video.controller.RenderViews;
import com.bytedance.sdk.openadsdk.core.video.controller.VideoCallbacks;
import com.bytedance.sdk.openadsdk.utils.ViewIds;
import com.bytedance.sdk.openadsdk.view.VideoRootView;

import java.util.Locale;

/**
 * The video's views, built in code inside the root view: the cover, the render view over it, the
 * loading container, the control bar (play/pause button, progress, time), the end and error views.
 */
public class NativeVideoLayout {
    private static final int COLOR_PLAY = Color.rgb(46, 125, 50);
    private static final int COLOR_PAUSE = Color.rgb(97, 97, 97);

    private final VideoRootView rootView;
    private final View cover;
    private final RenderViews.TextureRenderView renderView;
    private final FrameLayout loadingContainer;
    private final LinearLayout controlBar;
    private final Button playButton;
    private final ProgressBar progressBar;
    private final TextView timeView;
    private final TextView endView;
    private final TextView errorView;

    /**
     * @param videoClickable true 时点击视频切换播放状态
     */
    public NativeVideoLayout(Context context, VideoRootView rootView, boolean videoClickable, int gravity, AdModel adModel, final VideoCallbacks callbacks) {
        this.rootView = rootView;
        rootView.setGravity(gravity);
        rootView.setBackgroundColor(Color.BLACK);

        cover = new View(context);
        cover.setBackgroundColor(Color.DKGRAY);
        rootView.addView(cover, matchParent());

        renderView = new RenderViews.TextureRenderView(context);
        // The render view fills the parent until setVideoSize gives it the video's own size.
        RelativeLayout.LayoutParams renderParams = matchParent();
        renderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.addView(renderView, renderParams);
        // Without videoClickable, the render view gets no click listener of its own.
        if (videoClickable) {
            renderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onVideoClick(VideoCallbacks.ClickSource.VIDEO, v);
                }
            });
        }

        loadingContainer = new FrameLayout(context);
        // The loading container is the only view here that is given an id.
        loadingContainer.setId(ViewIds.LOADING_CONTAINER);
        // The spinner is centered through FrameLayout gravity inside a full-size container.
        loadingContainer.addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingContainer.setVisibility(View.GONE);
        rootView.addView(loadingContainer, matchParent());

        // message adds each view to the root straight away, so both messages stack above the
        // loading view and below the control bar.
        endView = message(context, "Video ended", Color.argb(160, 0, 0, 0));
        errorView = message(context, "Video failed to play", Color.rgb(183, 28, 28));

        controlBar = new LinearLayout(context);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setBackgroundColor(Color.argb(160, 0, 0, 0));
        playButton = new Button(context);
        playButton.setTextColor(Color.WHITE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onVideoClick(VideoCallbacks.ClickSource.PLAY_BUTTON, v);
            }
        });
        controlBar.addView(playButton);
        // The horizontal style gives a determinate bar, and max 100 matches the whole percent from
        // ProgressUtils.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Zero width with weight 1 lets the bar take the space left between the button and the
        // time text.
        controlBar.addView(progressBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        controlBar.addView(timeView);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlBar.setVisibility(View.GONE);
        rootView.addView(controlBar, barParams);
        // Sets the overlays and progress to their starting state. The button has no text until
        // showPlaying, showPaused or updatePlayButton is called.
        resetViews();
    }

    private TextView message(Context context, String text, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(View.GONE);
        rootView.addView(view, matchParent());
        return view;
    }

    private static RelativeLayout.LayoutParams matchParent() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setController(BaseVideoController controller) {
        rootView.setController(controller);
    }

    /**
     * Puts the root view in the container, if it is not there yet.
     */
    public void attachContainer(ViewGroup container) {
        // A null container, or one that already holds the root, needs nothing, so repeated calls
        // do not add the root again.
        if (container == null || rootView.getParent() == container) {
            return;
        }
        // A view can have only one parent, so the root leaves its old parent first.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        container.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void resetViews() {
        hideLoading();
        hideEndView();
        hideErrorView();
        updateProgress(0, 0);
        updateProgressPercent(0);
    }

    public void showPlaying() {
        // false for hidden keeps the button visible while it shows Pause.
        updatePlayButton(false, false);
    }

    public void showPaused() {
        updatePlayButton(true, false);
    }

    /**
     * The button says what a click does: "Play" while paused, "Pause" while playing.
     */
    public void updatePlayButton(boolean paused, boolean hidden) {
        playButton.setText(paused ? "Play" : "Pause");
        playButton.setBackgroundColor(paused ? COLOR_PLAY : COLOR_PAUSE);
        playButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    public void setCoverVisibility(int visibility) {
        cover.setVisibility(visibility);
    }

    public void setControlVisibility(int visibility) {
        controlBar.setVisibility(visibility);
    }

    public void setVideoSize(int width, int height) {
        // A zero or negative width or height is ignored, and the render view keeps its current
        // params.
        if (width > 0 && height > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // New params carry no rules, so centering is added again.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            renderView.setLayoutParams(params);
        }
    }

    public void updateProgress(long position, long duration) {
        timeView.setText(time(position) + " / " + time(duration));
    }

    private static String time(long ms) {
        // Minutes do not wrap at 60: 3725000 ms reads as 62:05.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    public void updateProgressPercent(int percent) {
        // Expects 0 to 100; ProgressBar clamps values outside its range.
        progressBar.setProgress(percent);
    }

    public void hideEndView() {
        endView.setVisibility(View.GONE);
    }

    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideErrorView() {
        errorView.setVisibility(View.GONE);
    }

    public RenderViews.RenderView getRenderView() {
        return renderView;
    }

    public void release() {
        // Clears the render view's engine, so later surface callbacks no longer reach it.
        renderView.setEngine(null);
        // Detaches the root from its parent. The views stay built and can be placed again with
        // attachContainer.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
