/*
 * Drives one MediaPlayer through a small state machine kept in playState. The first start, or a
 * start after an error, prepares asynchronously; the prepared callback seeks to the pending
 * position and begins playing, and later starts resume or seek in place. While playing, a
 * main-thread tick every 250 ms reports position and duration, and first reports the start point
 * once the position moves. Every state change goes through setPlayState, which tells the listener,
 * and pause, completion, error and release cancel the tick. A listener must be set before start,
 * because callbacks use it unchecked.
 */
package com.bytedance.sdk.openadsdk.core.video.controller;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.options.VideoOptions;

/**
 * Plays one video url with {@link MediaPlayer}. Listener calls come on the main thread.
 */
public class VideoPlayerEngine implements VideoPlayerApi.Player {
    private static final String TAG = "VideoPlayerEngine";
    // 进度回调间隔
    private static final long TICK_INTERVAL = 250L;

    // Play states, as passed to onPlayerStateEvent.
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_RELEASED = 6;

    /**
     * Main-looper handler that runs the tick, so progress calls from the tick arrive on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Listener listener;
    private String url;
    private VideoData.VideoConfig config;
    private Surface surface;
    private int playState = STATE_IDLE;
    /**
     * Position the prepared callback seeks to. A start that arrives while still preparing replaces
     * it, so the latest request wins.
     */
    private long pendingPosition;
    // The position playback starts to move from after a start, resume or seek; -1 once it moved.
    private long moveFrom = -1;

    public interface Listener {
        void onPlayerStateEvent(VideoPlayerApi.Player player, int state);

        void onPlayerPrepared(VideoPlayerApi.Player player);

        void onPlayerFinished(VideoPlayerApi.Player player);

        void onPlayerResumed(VideoPlayerApi.Player player);

        void onPlayerPaused(VideoPlayerApi.Player player);

        void onPlayerBuffering(VideoPlayerApi.Player player);

        void onPlayerProgress(VideoPlayerApi.Player player, long position);

        void onPlayerCompletion(VideoPlayerApi.Player player, boolean isComplete);

        void onPlayerStopped(VideoPlayerApi.Player player, int stopPosition);

        void onPlayerError(VideoPlayerApi.Player player, VideoData.PlayError result);

        void onPlayerSeekComplete(VideoPlayerApi.Player player, int width, int height, int position);

        void onPlayerSizeChanged(VideoPlayerApi.Player player, int width, int height);

        void onPlayerProgress(VideoPlayerApi.Player player, long position, long duration);

        void onPlayerVideoSize(int width, int height);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A posted tick can outlive a pause or release, so the state is checked again on each
            // run.
            if (playState != STATE_PLAYING) {
                return;
            }
            long position = mediaPlayer.getCurrentPosition();
            // First tick after a start or seek at which the position differs. Example: moveFrom
            // 10000 and position 10250 send progress(10000) once, then moveFrom is cleared.
            if (moveFrom >= 0 && position != moveFrom) {
                long from = moveFrom;
                moveFrom = -1;
                listener.onPlayerProgress(VideoPlayerEngine.this, from);
            }
            // Checked again because the listener call above may have paused or released the
            // player.
            if (playState == STATE_PLAYING) {
                listener.onPlayerProgress(VideoPlayerEngine.this, position, mediaPlayer.getDuration());
                // The tick reschedules itself, so it keeps repeating only while playing.
                scheduleTick();
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The url is taken from a {@link VideoData.VideoInfo}.
     */
    public void setOptions(VideoOptions options) {
        if (options instanceof VideoData.VideoInfo) {
            // Other VideoOptions leave the url unchanged; prepare uses whichever url was set last.
            url = ((VideoData.VideoInfo) options).getUrl();
        }
    }

    public void setConfig(VideoData.VideoConfig config) {
        this.config = config;
    }

    public void setSurface(Surface surface) {
        // Kept so that prepare can attach it to a new or reset player.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * @param first true 时设置数据源并异步准备，准备好后定位并播放；否则按需定位后播放或恢复
     */
    public void start(boolean first, long positionMs, boolean muted) {
        // Once released, start calls are ignored.
        if (playState == STATE_RELEASED) {
            return;
        }
        // Fresh load: the first start, no player yet, or a previous error. prepare resets the
        // player and reads the url again.
        if (first || mediaPlayer == null || playState == STATE_ERROR) {
            prepare(positionMs);
        } else if (playState == STATE_PREPARING) {
            // Still preparing: only the target position changes, for onPrepared to seek to.
            pendingPosition = positionMs;
        } else {
            // Captured before play switches the state to playing.
            boolean resume = playState == STATE_PAUSED;
            mediaPlayer.start();
            // Seeks only when the requested position differs; a start at 12000 while the player
            // sits at 12000 skips the seek.
            if (positionMs != mediaPlayer.getCurrentPosition()) {
                mediaPlayer.seekTo((int) positionMs);
            }
            // Marks the state as playing and arms the tick from the requested position.
            play(positionMs);
            if (resume) {
                // Resumed is reported only for a start from pause, not for a restart after
                // completion.
                listener.onPlayerResumed(this);
            }
        }
        // Volume is applied on every path that leaves a player, including a prepare that failed
        // after the player was created.
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void prepare(long positionMs) {
        try {
            // Reusing the player after reset keeps its listeners installed.
            if (mediaPlayer == null) {
                mediaPlayer = createMediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            pendingPosition = positionMs;
            mediaPlayer.setDataSource(url);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            setPlayState(STATE_PREPARING);
            // prepareAsync returns at once, and playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure from reset, setDataSource or prepareAsync moves the state to error, so
            // the next start prepares again.
            Logger.error(TAG, "prepare error", e);
            setPlayState(STATE_ERROR);
            // getMessage may be null, and String.valueOf turns it into the text "null".
            listener.onPlayerError(this, new VideoData.PlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, String.valueOf(e.getMessage())));
        }
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPlayerPrepared(VideoPlayerEngine.this);
                // Seeks before starting, so playback opens at the pending position. The seek
                // finishes asynchronously, and onSeekComplete then resets moveFrom.
                mp.seekTo((int) pendingPosition);
                mp.start();
                play(pendingPosition);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Restarts move detection from where the seek landed, so the tick reports that
                // point once playback moves past it.
                moveFrom = mp.getCurrentPosition();
                listener.onPlayerSeekComplete(VideoPlayerEngine.this, getVideoWidth(), getVideoHeight(), mp.getCurrentPosition());
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onPlayerBuffering(VideoPlayerEngine.this);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onPlayerResumed(VideoPlayerEngine.this);
                }
                // Returning false leaves the info event unhandled, which MediaPlayer accepts.
                return false;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onPlayerSizeChanged(VideoPlayerEngine.this, width, height);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the tick before the final report, so no progress call follows completion.
                handler.removeCallbacks(tick);
                setPlayState(STATE_COMPLETED);
                long duration = mp.getDuration();
                // Reports position equal to duration, so listeners see the end reached even if the
                // last tick was earlier.
                listener.onPlayerProgress(VideoPlayerEngine.this, duration, duration);
                listener.onPlayerCompletion(VideoPlayerEngine.this, true);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(tick);
                setPlayState(STATE_ERROR);
                listener.onPlayerError(VideoPlayerEngine.this, new VideoData.PlayError(what, extra, "MediaPlayer error " + what + "," + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        return player;
    }

    private void play(long fromPosition) {
        setPlayState(STATE_PLAYING);
        // moveFrom is the start point for the tick's first move report.
        moveFrom = fromPosition;
        scheduleTick();
    }

    private void scheduleTick() {
        // Removing first keeps at most one tick pending, however often play is called.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_INTERVAL);
    }

    public void pause() {
        // In any state other than playing, pause does nothing and sends no callback.
        if (playState != STATE_PLAYING) {
            return;
        }
        handler.removeCallbacks(tick);
        mediaPlayer.pause();
        setPlayState(STATE_PAUSED);
        listener.onPlayerPaused(this);
    }

    public void release() {
        handler.removeCallbacks(tick);
        // With no player there is nothing to stop: no callback is sent and the state is left as it
        // is.
        if (mediaPlayer == null) {
            return;
        }
        // Read before release, while the player still exists, then truncated to int for
        // onPlayerStopped.
        int position = (int) getCurrentPosition();
        mediaPlayer.release();
        mediaPlayer = null;
        setPlayState(STATE_RELEASED);
        listener.onPlayerStopped(this, position);
    }

    public boolean isPlaying() {
        return playState == STATE_PLAYING;
    }

    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    public void setPlayState(int state) {
        // Only real changes are forwarded, so setting the same state again stays silent.
        if (playState != state) {
            playState = state;
            listener.onPlayerStateEvent(this, state);
        }
    }

    public long getCurrentPosition() {
        // Gives 0 without asking MediaPlayer when there is no player, while preparing, or after an
        // error.
        if (mediaPlayer == null || playState == STATE_ERROR || playState == STATE_PREPARING) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public int getVideoWidth() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
    }

    public String getPlayerInfo() {
        // Example: a 1280x720 video in play mode 1 gives "MediaPlayer 1280x720 play mode 1". With
        // no config, the mode reads 0.
        return "MediaPlayer " + getVideoWidth() + "x" + getVideoHeight() + " play mode " + (config == null ? 0 : config.playMode);
    }
}
