// Stand-in for the Vitamio player's VideoView (io.vov.vitamio.widget.VideoView). A plain View that draws
// no picture: setVideoPath reads the duration from the file's MP4 moov/mvhd box and posts onPrepared (or
// onError for a missing or unreadable file) on the main looper; playback is the stand-in MediaPlayer's clock.
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * setVideoPath builds a new clock player for each path, and only the posted prepare step installs
 * it in player, so start, seek and position calls do nothing until onPrepared has run;
 * stopPlayback drops any prepare still pending.
 */
public class VideoView extends View {
    private static final int ERROR_IO = -1004;
    private static final int ERROR_MALFORMED = -1007;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;
    private int layout;
    private float aspectRatio;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoPath(String path) {
        stopPlayback();
        long duration;
        int extra;
        try {
            // A file without a top-level moov box holding mvhd gets no duration here and is
            // reported through onError, where Vitamio's decoder opens many other formats.
            duration = readDuration(path);
            extra = duration < 0 ? ERROR_MALFORMED : 0;
        } catch (IOException e) {
            duration = -1;
            extra = ERROR_IO;
        }
        final MediaPlayer mp = new MediaPlayer(Math.max(0, duration), new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletion != null) {
                    onCompletion.onCompletion(mp);
                }
            }
        });
        final int error = extra;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != 0) {
                    if (onError != null) {
                        onError.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, error);
                    }
                    return;
                }
                player = mp;
                if (onPrepared != null) {
                    onPrepared.onPrepared(mp);
                }
            }
        });
    }

    /** Duration in ms from the top-level moov box's mvhd, or -1 when there is none. */
    private static long readDuration(String path) throws IOException {
        if (path == null) {
            throw new IOException("no path");
        }
        RandomAccessFile f = new RandomAccessFile(path, "r");
        try {
            long at = 0;
            long fileEnd = f.length();
            while (at + 8 <= fileEnd) {
                f.seek(at);
                long size = f.readInt() & 0xffffffffL;
                int type = f.readInt();
                int header = 8;
                if (size == 1) {
                    size = f.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = fileEnd - at;
                }
                if (size < header) {
                    return -1;
                }
                if (type == 0x6d6f6f76) { // "moov"
                    long child = at + header;
                    while (child + 8 <= at + size) {
                        f.seek(child);
                        long childSize = f.readInt() & 0xffffffffL;
                        if (f.readInt() == 0x6d766864) { // "mvhd"
                            int version = f.readUnsignedByte();
                            f.skipBytes(3 + (version == 1 ? 16 : 8));
                            long timescale = f.readInt() & 0xffffffffL;
                            long units = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
                            return timescale == 0 ? -1 : units * 1000 / timescale;
                        }
                        if (childSize < 8) {
                            return -1;
                        }
                        child += childSize;
                    }
                    return -1;
                }
                at += size;
            }
            return -1;
        } finally {
            f.close();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    /**
     * The layout and aspect ratio are only stored; nothing here scales or draws by them, unlike
     * Vitamio's view, which resizes its surface.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        this.layout = layout;
        this.aspectRatio = aspectRatio;
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void seekTo(long ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
