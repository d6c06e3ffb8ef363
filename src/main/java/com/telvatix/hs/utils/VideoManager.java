/*
 * Wraps a FullVideoView so the player screen can set the path and listeners, control playback and
 * receive position updates. start() begins a Handler loop that reports the current position to the
 * progress listener every 200 ms while the video plays; stopPlayback() removes that loop. pause()
 * records whether the video was playing, so resume() restarts only playback that pause() stopped.
 */
package com.telvatix.hs.utils;

import android.os.Handler;

import com.telvatix.hs.myview.FullVideoView;

import io.vov.vitamio.MediaPlayer;

/**
 * Drives a FullVideoView for the player screen and reports the position while it plays.
 */
public class VideoManager {

    public interface OnVideoProgressListener {
        void onProgress(long progress);
    }

    /**
     * Milliseconds between two position reports.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private final FullVideoView mVideoView;
    /**
     * Created on the constructing thread, so the progress loop runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private OnVideoProgressListener mProgressListener;
    /**
     * True only when pause() found the video playing, so resume() leaves a video that was already
     * paused or finished alone.
     */
    private boolean mPausedByManager = false;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressListener != null && mVideoView.isPlaying()) {
                mProgressListener.onProgress(mVideoView.getCurrentPosition());
            }
            // The runnable re-posts itself even while paused, so reports carry on after resume
            // without a new post; only stopPlayback() removes it.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoManager(FullVideoView videoView) {
        mVideoView = videoView;
    }

    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mVideoView.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mVideoView.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mVideoView.setOnErrorListener(listener);
    }

    public void setOnVideoProgress(OnVideoProgressListener listener) {
        mProgressListener = listener;
    }

    public void setPlaybackSpeed(MediaPlayer mp, float speed) {
        mp.setPlaybackSpeed(speed);
    }

    public long getDuration() {
        return mVideoView.getDuration();
    }

    public void start() {
        mVideoView.start();
        // Removing first keeps repeated start() calls from queuing a second loop that would report
        // twice per interval.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
    }

    /**
     * Pauses a playing video; resume() starts it again.
     */
    public void pause() {
        mPausedByManager = mVideoView.isPlaying();
        mVideoView.pause();
    }

    public void resume() {
        if (mPausedByManager) {
            // Cleared before restarting, so a second resume() without a pause does nothing.
            mPausedByManager = false;
            start();
        }
    }

    public void seekTo(long ms) {
        mVideoView.seekTo(ms);
        if (mProgressListener != null) {
            // Reports at once, because the loop only reports while the video is playing and a
            // paused seek would otherwise go unseen.
            mProgressListener.onProgress(mVideoView.getCurrentPosition());
        }
    }

    public void stopPlayback() {
        mHandler.removeCallbacks(mProgressRunnable);
        mVideoView.stopPlayback();
    }
}
