/*
 * Defines the link between a render view and the playback engine, plus a TextureView that forwards
 * its surface to whichever engine is set. The surface and the engine can arrive in either order.
 * setEngine hands over an existing surface at once, and the texture listener hands a new surface
 * to an engine already set.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public class RenderViews {
    public interface RenderView {
        /**
         * The engine that renders to this view's surface, or null.
         */
        void setEngine(VideoPlayerEngine engine);
    }

    /**
     * Hands its surface to the engine once it is available. Playback does not wait for it.
     */
    public static class TextureRenderView extends TextureView implements RenderView {
        private VideoPlayerEngine engine;
        private Surface surface;

        public TextureRenderView(Context context) {
            super(context);
            setSurfaceTextureListener(new SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // Wraps the SurfaceTexture in a Surface, which is held until the texture is
                    // destroyed.
                    surface = new Surface(texture);
                    if (engine != null) {
                        engine.setSurface(surface);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    if (engine != null) {
                        // The engine is detached first, so it stops using the Surface before the
                        // Surface is released.
                        engine.setSurface(null);
                    }
                    surface.release();
                    surface = null;
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
        }

        @Override
        public void setEngine(VideoPlayerEngine engine) {
            this.engine = engine;
            // A null engine only clears the field; the previous engine keeps whatever surface it
            // was given.
            if (engine != null && surface != null) {
                engine.setSurface(surface);
            }
        }
    }
}
