/*
 * Robolectric tests drive StartActivity, whose live view is fed by the camera library lxjlPro from
 * its own thread, covering live frames, mirroring, photo capture, recording to MP4 and stopping on
 * teardown. Because frames arrive from a real thread, the helpers mix real sleeps with main-looper
 * idling: run() sleeps and then delivers posts, and frameShown() polls until the video view has a
 * bitmap background. Saved files are looked up in the app's external Pictures and Movies folders,
 * and the recording is checked by reading its MP4 boxes. The last test calls lxjlPro directly to
 * see which call orders it accepts and which it refuses.
 */
package com.telvatix.hs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.briviLio.LogicLib;
import com.briviLio.lxjlPro;
import com.telvatix.hs.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private ActivityController<StartActivity> controller;
    private StartActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // setup() takes the activity through create, start and resume, which is enough for camera
        // frames to start reaching the video view.
        controller = Robolectric.buildActivity(StartActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; this check keeps the controller from
        // destroying it a second time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Lets the camera thread run for a while (real time) and delivers what it posted. */
    private static void run(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(getMainLooper()).idle();
    }

    private Bitmap frameShown() throws InterruptedException {
        Drawable d = null;
        // At most 100 rounds of 20 ms, about two seconds of real time, before the instanceof check
        // fails the test.
        for (int i = 0; i < 100 && d == null; i++) {
            run(20);
            d = activity.findViewById(R.id.videoView).getBackground();
        }
        assertTrue(d instanceof BitmapDrawable);
        return ((BitmapDrawable) d).getBitmap();
    }

    private static File only(File dir, String prefix) {
        // Exactly one matching file must exist; listFiles gives null when dir is missing, which
        // would fail here with an exception instead.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void liveViewShowsTheMovingCameraFrames() throws Exception {
        // Frames are 384 by 288, and the top-left pixel changes within 100 ms, so the view keeps
        // getting new frames rather than one still image.
        Bitmap first = frameShown();
        assertEquals(384, first.getWidth());
        assertEquals(288, first.getHeight());
        run(100);
        Bitmap later = frameShown();
        assertNotEquals(first.getPixel(0, 0), later.getPixel(0, 0));

        activity.findViewById(R.id.flyHome).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, lastFrame must stay the same object for 200 ms, showing the stream
        // stopped with the activity.
        lxjlPro.lgFrameInFo last = LogicLib.getLogicInstance().lastFrame;
        Thread.sleep(200);
        assertSame(last, LogicLib.getLogicInstance().lastFrame);
    }

    @Test
    public void flipMirrorsTheLiveViewAndASecondTapTurnsItBack() {
        View rev = activity.findViewById(R.id.flyRev), video = activity.findViewById(R.id.videoView);
        rev.performClick();
        // Mirroring is a horizontal scale of -1 on the video view; a delta of 0 demands exact
        // values.
        assertEquals(-1f, video.getScaleX(), 0f);
        rev.performClick();
        assertEquals(1f, video.getScaleX(), 0f);
    }

    @Test
    public void leavingWhileRecordingStopsTheRecordTimer() throws Exception {
        // Recording starts and the activity is torn down at once; after delivering posts and
        // waiting again, nothing is due on the main looper, so the record timer is no longer
        // posting.
        activity.findViewById(R.id.flyRecord).performClick();
        controller.pause().stop().destroy();
        run(300);
        Thread.sleep(300);
        assertTrue(shadowOf(getMainLooper()).isIdle());
    }

    @Test
    public void takePhotoSavesTheFrameAsJpeg() throws Exception {
        frameShown();
        activity.findViewById(R.id.flyPhoto).performClick();
        File jpg = only(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Picture");
        // Picture, then exactly 17 digits, then .jpg.
        assertTrue(jpg.getName().matches("Picture\\d{17}\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the JPEG header, giving the size without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        assertEquals(384, o.outWidth);
        assertEquals(288, o.outHeight);
        assertEquals("Take photos", ShadowToast.getTextOfLatestToast());
        // The photo is also in the media store: the row with the same DISPLAY_NAME must point
        // through DATA at a file of the same length.
        try (Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{jpg.getName()}, null)) {
            assertTrue(album.moveToFirst());
            assertEquals(jpg.length(), new File(album.getString(album.getColumnIndex(MediaStore.MediaColumns.DATA))).length());
        }

        // With Japanese qualifiers the same tap shows a translated toast, so its text is read from
        // resources on each tap.
        RuntimeEnvironment.setQualifiers("ja");
        activity.findViewById(R.id.flyPhoto).performClick();
        assertEquals("写真を撮る", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordTapsWriteTheMovieWithItsDuration() throws Exception {
        frameShown();
        View record = activity.findViewById(R.id.flyRecord);
        TextView time = activity.findViewById(R.id.rTime);
        record.performClick();
        lxjlPro pro = LogicLib.getLogicInstance();
        // The encoder stamps frames with the looper clock: advance it with the real time.
        for (int i = 0; i < 200 && pro.RecTimes() < 1000; i++) {
            Thread.sleep(40);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // RecState reads 2 while recording and 0 after the second tap.
        assertEquals(2, pro.RecState());
        // Real time for the timer's post to arrive; with at least 1000 ms recorded the label reads
        // 00:01.
        run(300);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("00:01", time.getText().toString());

        // RecTimes is taken before stopping, because the file's mvhd duration must equal it
        // exactly.
        long ms = pro.RecTimes();
        assertTrue(ms >= 1000);
        record.performClick();
        assertEquals(0, pro.RecState());
        assertEquals(View.GONE, time.getVisibility());
        // The thumbnail in Pictures is named Video followed by 17 characters; those characters,
        // offsets 5 to 22, also name the movie in Movies.
        String t = only(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Video").getName().substring(5, 22);
        File mp4 = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), t + ".mp4");
        try (DataInputStream in = new DataInputStream(new FileInputStream(mp4))) {
            // Skips the 20-byte ftyp box; the next int read is mdat's size.
            in.skipBytes(20);
            // Skips mdat's size minus the 4 bytes already read, moov's 8-byte header, then mvhd's
            // header 8 + version and flags 4 + two time stamps 8 + timescale 4 = 24, landing on
            // the version-0 duration.
            in.skipBytes(in.readInt() - 4 + 8 + 24);      // mdat; moov and mvhd headers up to duration
            assertEquals(ms, in.readInt());
            // 80 is the rest of mvhd after its duration, 8 the trak header, and 84 the version-0
            // tkhd from its header to the width, past track ID, duration, layer, volume and the
            // 36-byte matrix.
            in.skipBytes(80 + 8 + 84);                    // rest of mvhd, trak, tkhd up to width
            // Width and height are 16.16 fixed point, so 384 is stored as 384 << 16 = 25165824.
            assertEquals(384 << 16, in.readInt());
            assertEquals(288 << 16, in.readInt());
        }
    }

    @Test
    public void captureAndRecordingRefuseOutOfOrderCalls() throws Exception {
        File dir = activity.getExternalFilesDir(null);
        // A separate instance, not the one from LogicLib, so the test starts from a new object;
        // Destroy in finally runs even when an assertion fails.
        lxjlPro pro = new lxjlPro("lxjlPro");
        try {
            // Before Connect and StPlay, both Capture and RecH264 are refused.
            assertNotEquals(0, pro.Capture(384, 288, new File(dir, "a.jpg").getPath()));
            assertNotEquals(0, pro.RecH264(new byte[8], 0, 1));
            pro.Connect(0);
            pro.StPlay(-1);
            // Waits up to 100 rounds of 20 ms for the first frame.
            for (int i = 0; i < 100 && pro.lastFrame == null; i++) {
                Thread.sleep(20);
            }
            // With a frame available, a path inside a folder that does not exist is still refused.
            assertNotEquals(0, pro.Capture(384, 288, new File(dir, "none/a.jpg").getPath()));
            // After SlRecStart, RecH264 is refused until RecSpsPps has been given its two arrays,
            // then accepted.
            assertEquals(0, pro.SlRecStart(384, 288, false, new File(dir, "a.mp4").getPath(), 0));
            assertNotEquals(0, pro.RecH264(new byte[8], 0, 1));
            assertEquals(0, pro.RecSpsPps(new byte[]{0, 0, 0, 1, 0x67, 1, 64, 0, (byte) 240}, new byte[5]));
            assertEquals(0, pro.RecH264(new byte[8], 0, 1));
            assertEquals(0, pro.RecStop());
            // Stopping twice: the second RecStop reports failure.
            assertNotEquals(0, pro.RecStop());
            // After RecStart, RecMode reads 0 and RecH264 is refused.
            assertEquals(0, pro.RecStart(false, new File(dir, "b.mp4").getPath()));
            assertEquals(0, pro.RecMode());
            assertNotEquals(0, pro.RecH264(new byte[8], 0, 1));
            assertEquals(0, pro.RecStop());
        } finally {
            pro.Destroy();
        }
    }
}
