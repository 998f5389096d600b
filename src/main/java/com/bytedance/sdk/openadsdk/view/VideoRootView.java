/*
 * Passes isShown() to the controller when the controller is set, on attach and on every visibility
 * change, and always passes false on detach. Because setting the controller reports at once, a
 * controller attached to a view that is already visible learns its state without waiting for a
 * change.
 */
package com.bytedance.sdk.openadsdk.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.core.video.base.BaseVideoController;

/**
 * The video's root view. It tells the controller whether it is shown.
 */
public class VideoRootView extends RelativeLayout {
    private BaseVideoController controller;

    public VideoRootView(Context context) {
        super(context);
    }

    public void setController(BaseVideoController controller) {
        this.controller = controller;
        report(isShown());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        report(isShown());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        report(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        report(isShown());
    }

    /**
     * Reports that arrive before setController are dropped. isShown() is true only while this view
     * and all its ancestors are visible and attached.
     */
    private void report(boolean shown) {
        if (controller != null) {
            controller.updateVisibility(shown);
        }
    }
}
