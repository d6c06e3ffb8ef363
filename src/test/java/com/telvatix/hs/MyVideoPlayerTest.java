/*
 * Robolectric tests drive the MyVideoPlayer activity on a small MP4 written in setUp, checking the
 * time labels and seek bar, seeking, pause and resume, the self-hiding bottom bar, sharing through
 * a media store row, and a path with no file. Each test opens the activity through open(), which
 * passes the path in the VIDEO_URL extra and then idles the main looper so posted work runs before
 * any view is read. Playback time moves forward only through play(), which advances the paused
 * main looper's clock, so every duration in these tests is looper time, not real time.
 */
package com.telvatix.hs;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatix.hs.activity.MyVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyVideoPlayerTest {
    private File clip;

    @Before
    public void setUp() throws IOException {
        // The media store provider is registered under the media authority before each test, so
        // the MediaStore video URI used in the share test resolves.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4");
        // The recording layout: ftyp, an empty mdat, moov with a version-0 mvhd of 5000 ms at timescale 1000.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(clip));
        // Each box size counts its own 8-byte header: ftyp is 8 + major brand 4 + minor version 4
        // + one compatible brand 4 = 20, and an mdat of size 8 is a header with no payload.
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(0x200);
        out.writeBytes("isom");
        out.writeInt(8);
        out.writeBytes("mdat");
        // moov is its 8-byte header plus the 108-byte mvhd = 116; mvhd is 8 header + 12 bytes of
        // version, flags and two time stamps + timescale 4 + duration 4 + 80 trailing zero bytes =
        // 108.
        out.writeInt(116);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.write(new byte[12]);
        out.writeInt(1000);
        out.writeInt(5000);
        out.write(new byte[80]);
        out.close();
    }

    private static MyVideoPlayer open(String path) {
        MyVideoPlayer player = Robolectric.buildActivity(MyVideoPlayer.class,
                new Intent().putExtra(MyVideoPlayer.VIDEO_URL, path)).setup().get();
        // Idling runs what the activity posted while being created and resumed, so the labels and
        // bar hold their loaded values on return.
        shadowOf(getMainLooper()).idle();
        return player;
    }

    private static String text(MyVideoPlayer p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward by d and runs each task that falls due on the way,
     * which is how the tests let playback progress.
     */
    private static void play(Duration d) {
        shadowOf(getMainLooper()).idleFor(d);
    }

    @Test
    public void playsWithDurationAndPositionSeeksAndFinishesAtTheEnd() {
        MyVideoPlayer p = open(clip.getAbsolutePath());
        SeekBar bar = p.findViewById(R.id.reviewseekbar);
        // The 5000 ms duration shows as 00:05 and is also the seek bar's maximum, so bar units are
        // milliseconds.
        assertEquals("00:05", text(p, R.id.reviewtotal_time));
        assertEquals(5000, bar.getMax());
        // After 2300 ms of looper time the label shows whole seconds, 00:02, while the bar is
        // accepted anywhere from 2000 to 2400 (2200 ± 200).
        play(Duration.ofMillis(2300));
        assertEquals("00:02", text(p, R.id.reviewplay_time));
        assertEquals(2200, bar.getProgress(), 200);

        // Calling the registered listener's onStopTrackingTouch after setProgress mimics the user
        // releasing the thumb at 4000 ms, and the label follows at once.
        bar.setProgress(4000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("00:04", text(p, R.id.reviewplay_time));
        // From 4000 ms the clip ends at 5000: at 4900 the activity is still open, and 200 ms more,
        // at 5100, is past the end, after which it finishes itself.
        play(Duration.ofMillis(900));
        assertFalse(p.isFinishing());
        play(Duration.ofMillis(200));
        assertTrue(p.isFinishing());
    }

    @Test
    public void playButtonPausesAndResumesWithItsImages() {
        MyVideoPlayer p = open(clip.getAbsolutePath());
        ImageView button = p.findViewById(R.id.reviewplay_btn);
        // One click pauses and switches the button image to video_btn_down; ten seconds of looper
        // time later the activity still has not reached the end.
        button.performClick();
        assertEquals(R.mipmap.video_btn_down, shadowOf(button.getDrawable()).getCreatedFromResId());
        play(Duration.ofSeconds(10));
        assertFalse(p.isFinishing());
        String paused = text(p, R.id.reviewplay_time);
        // A second click resumes with video_btn_on, and 1500 ms is then enough for the shown time
        // to move away from the paused value.
        button.performClick();
        assertEquals(R.mipmap.video_btn_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        play(Duration.ofMillis(1500));
        assertFalse(paused.equals(text(p, R.id.reviewplay_time)));
    }

    @Test
    public void tapTogglesTheBottomBarWhichHidesItselfAfterTwoSeconds() {
        MyVideoPlayer p = open(clip.getAbsolutePath());
        View layout = p.findViewById(R.id.reviewvideolayout);
        View bottom = p.findViewById(R.id.reviewvideo_bottom_layout);
        // One ACTION_UP event at (10, 10) serves for both taps.
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0);
        shadowOf(layout).getOnTouchListener().onTouch(layout, up);
        // Half a second after the first tap the bar is hidden.
        play(Duration.ofMillis(500));
        assertEquals(View.GONE, bottom.getVisibility());
        // The second tap shows the bar again and starts its hide delay: still visible at 1900 ms,
        // gone by 2400 ms, so the delay lies between the two.
        shadowOf(layout).getOnTouchListener().onTouch(layout, up);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        play(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        play(Duration.ofMillis(500));
        assertEquals(View.GONE, bottom.getVisibility());
    }

    @Test
    public void shareOpensAChooserWithTheVideosMediaRowAndBackFinishes() {
        // A video row whose DATA is the clip's path is inserted before opening, so the share can
        // carry that row's URI.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, clip.getAbsolutePath());
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        MyVideoPlayer p = open(clip.getAbsolutePath());
        p.findViewById(R.id.videoShare).performClick();
        // Share starts a chooser whose EXTRA_TITLE is the file name and whose wrapped EXTRA_INTENT
        // carries the inserted row's URI as EXTRA_STREAM.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals("clip.mp4", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(row, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        p.findViewById(R.id.backPre).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void missingFileReachesTheErrorPathAndNothingPlays() {
        // With no file behind the path, a second of looper time leaves the total at 00:00, the bar
        // at its default max of 100, and the activity open.
        MyVideoPlayer p = open(new File(clip.getParentFile(), "gone.mp4").getAbsolutePath());
        play(Duration.ofSeconds(1));
        assertEquals("00:00", text(p, R.id.reviewtotal_time));
        assertEquals(100, ((SeekBar) p.findViewById(R.id.reviewseekbar)).getMax());
        assertFalse(p.isFinishing());
    }
}
