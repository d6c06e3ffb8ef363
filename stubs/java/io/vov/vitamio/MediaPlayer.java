// Stand-in for the Vitamio player's MediaPlayer (io.vov.vitamio.MediaPlayer). It decodes nothing: it is
// a clock over a known duration (SystemClock.uptimeMillis times the playback speed) that posts the
// completion on the main looper when the end is reached.
package io.vov.vitamio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Position is the value saved at startedAt plus elapsed uptime times speed; each start, seek or
 * speed change rebases it and reposts the end callback.
 */
public class MediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long duration;
    private final OnCompletionListener onEnd;
    private long position;   // ms at startedAt
    private long startedAt;  // uptime of the last start, seek or speed change while playing
    private boolean playing;
    private float speed = 1.0f;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            onEnd.onCompletion(MediaPlayer.this);
        }
    };

    /**
     * Unlike Vitamio's player, which is built from a Context and then given a data source, this
     * one takes only a duration and its completion listener.
     */
    public MediaPlayer(long durationMs, OnCompletionListener onEnd) {
        this.duration = durationMs;
        this.onEnd = onEnd;
    }

    public void start() {
        if (playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        scheduleEnd();
    }

    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(end);
        }
    }

    public void seekTo(long ms) {
        position = Math.max(0, Math.min(duration, ms));
        startedAt = SystemClock.uptimeMillis();
        if (playing) {
            scheduleEnd();
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (playing) {
            position = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (playing) {
            scheduleEnd();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return Math.min(duration, position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed));
    }

    public void release() {
        playing = false;
        handler.removeCallbacks(end);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (speed > 0) {
            handler.postDelayed(end, (long) Math.ceil((duration - position) / speed));
        }
    }
}
