/*
 * Robolectric tests exercise the camera library lxjlPro, the player lgAVPlayer and the gesture
 * class lxGesture through their callbacks. setUp attaches listeners that collect the player's
 * states, stream units and timestamps and the camera's serial data into lists, and tests wait on
 * those lists with await(), which sleeps in real time and idles the main looper because callbacks
 * come from other threads. The central test records camera frames to an MP4, plays it back and
 * compares duration, state order, timestamps and the last frame; the others cover a missing file,
 * NV21 thumbnails and the gesture model copies.
 */
package com.telvatix.hs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.briviLio.LogicLib;
import com.briviLio.lxjlPro;
import com.ixviVan.lgAVPlayer;
import com.ixviVan.lgAVPlayer.Ste;
import com.ixviVan.lxGesture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera library lxjlPro, the player lgAVPlayer on a recording made with it, and lxGesture. */
@RunWith(RobolectricTestRunner.class)
public class VendorLibrariesTest {
    private final List<Ste> states = new ArrayList<>();
    private final List<byte[]> units = new ArrayList<>(), serial = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    /**
     * Taken from LogicLib rather than constructed, so tearDown stops its stream and clears the
     * Interface set here instead of destroying it.
     */
    private final lxjlPro pro = LogicLib.getLogicInstance();
    private Application app;
    private lgAVPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = new lgAVPlayer(app);
        player.Interface = new lgAVPlayer.AVPlayerInterface() {
            public void lgAVPlayerStreamCallback(lgAVPlayer p, long lx, byte[] unit, int type, int hi, int lo) {
                units.add(unit);
                // The timestamp arrives as two ints; masking lo as unsigned keeps its sign from
                // filling the high word, so hi 0 with lo -1 gives 4294967295 rather than -1.
                times.add((long) hi << 32 | (lo & 0xFFFFFFFFL));
            }

            public void lgAVPlayerSateCallback(lgAVPlayer p, Ste state) {
                states.add(state);
            }
        };
        pro.Interface = new lxjlPro.Callback() {
            public void onCntStateCbk(lxjlPro p, int state) { }
            public void onStreamCbk(lxjlPro p, lxjlPro.lgFrameInFo frame) { }
            public void onSrlDataCbk(lxjlPro p, byte[] data) { serial.add(data); }
            public void onCaptureCbk(lxjlPro p, int error, String file) { }
        };
    }

    @After
    public void tearDown() {
        pro.StStop();
        pro.Interface = null;
        player.lgAvRelease();
    }

    /** Delivers what the native threads post until done holds, for at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 10 s of real time, polling every 10 ms; the final assert makes a timeout fail the
        // test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] asset(String name) throws Exception {
        // Reads the packaged asset from the module's assets folder, relative to the working
        // directory, for comparison with the copies.
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    @Test
    public void dataForwardComesBack() {
        // Forwarded bytes come back through onSrlDataCbk once the main looper delivers the post.
        assertEquals(0, pro.DataForward(new byte[]{0x55, 1}, 0));
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new byte[]{0x55, 1}, serial.get(0));
    }

    @Test
    public void playsTheCamerasFramesRecordedByTheApp() throws Exception {
        String mp4 = new File(app.getCacheDir(), "rec.mp4").getPath();
        pro.Connect(0);
        assertEquals(0, pro.StPlay(0));
        assertEquals(0, pro.RecStart(false, mp4));
        await(() -> pro.RecTimes() >= 1000);
        // RecTimes is read after StStop and before RecStop, and the played file's duration must
        // equal it.
        pro.StStop();
        long recorded = pro.RecTimes();
        assertEquals(0, pro.RecStop());

        assertEquals(0, player.StartPlay(0, mp4));
        // Pausing and continuing straight after starting adds Pause and another Start to the state
        // list.
        player.PausePlay();
        player.ContinuePlay();
        await(() -> units.size() >= 2);
        assertEquals(recorded, player.GetDurTimeMs());
        // Seeking to 100 ms before the end moves the current time there at once, after which play
        // runs on to Stop.
        player.SeekTimeMs(recorded - 100);
        assertTrue(player.GetCurTimeMs() >= recorded - 100);
        await(() -> states.contains(Ste.Stop));
        assertEquals(asList(Ste.Open, Ste.Start, Ste.Pause, Ste.Start, Ste.Stop), states);
        // The spread between the first and last unit's timestamps equals the recorded duration,
        // and the last unit is the camera's last frame byte for byte.
        assertEquals(recorded, times.get(times.size() - 1) - times.get(0));
        assertArrayEquals(pro.lastFrame.FrameBuf, units.get(units.size() - 1));

        states.clear();
        // StopPlay straight after StartPlay gives Open, Start, Stop.
        player.StartPlay(0, mp4);
        player.StopPlay();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(Ste.Open, Ste.Start, Ste.Stop), states);
    }

    @Test
    public void aMissingFileGivesError() {
        // A missing file yields only Error, with no Open.
        player.StartPlay(0, new File(app.getCacheDir(), "none.mp4").getPath());
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(Ste.Error), states);
    }

    @Test
    public void thumbnailIsAScaledJpegOfTheFrameElseNothing() {
        int w = 64, h = 960;
        // NV21 is a w*h Y plane followed by w*h/2 bytes of interleaved V and U, V first: 64 by 960
        // gives 61440 + 30720 = 92160 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, w * h, (byte) 100);
        // Y is 100 everywhere, V at even offsets is 188 and U stays 128, so around 128 U is 0 and
        // V is 60.
        for (int i = w * h; i < nv21.length; i += 2) {
            nv21[i] = (byte) 188;   // V
        }
        String jpg = new File(app.getCacheDir(), "thumb.jpg").getPath();
        player.CreateThumBitmap(nv21, w, h, jpg);
        Bitmap thumb = BitmapFactory.decodeFile(jpg);
        // 960 rows become 480 in the thumbnail, half the height.
        assertEquals(480, thumb.getHeight());
        // BT.601 of Y 100, U 0, V 60: R 184, G 58, B 100.
        int p = thumb.getPixel(16, 240);
        // A tolerance of 6 absorbs JPEG loss.
        assertEquals(184, Color.red(p), 6);
        assertEquals(58, Color.green(p), 6);
        assertEquals(100, Color.blue(p), 6);

        // A zero width, and a 16-byte buffer far short of 92160, both leave no file written.
        player.CreateThumBitmap(nv21, 0, h, jpg + "x");
        player.CreateThumBitmap(new byte[16], w, h, jpg + "x");
        assertFalse(new File(jpg + "x").exists());
    }

    @Test
    public void gestureCopiesItsModelsFindsNothingAndRefusesBadCopies() throws Exception {
        lxGesture gesture = new lxGesture(app);
        // Its thread copies the models, then logs the context it got: none, as the key check refuses.
        await(() -> ShadowLog.getLogsForTag(lxGesture.TAG).stream().anyMatch(l -> l.msg.equals("lxGesture: 0  msig:")));
        for (String name : new String[]{"pnet50.bin", "pnet50.param", "rnet50.bin", "rnet50.param"}) {
            assertArrayEquals(asset(name), Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath()));
        }
        // Detect on a 16 by 16 byte frame and on 256 ints both return an empty list.
        assertTrue(gesture.Detect(new byte[384], 16, 16).isEmpty());
        assertTrue(gesture.Detect(new int[256], 16, 16).isEmpty());

        File dir = app.getCacheDir(), target = new File(dir, "model");
        // copyAssetsFile gives -1 for a null context and -2 for a directory as target or a missing
        // asset.
        assertEquals(-1, gesture.copyAssetsFile(null, "pnet50.bin", target.getPath()));
        assertEquals(-2, gesture.copyAssetsFile(app, "pnet50.bin", dir.getPath()));
        assertEquals(-2, gesture.copyAssetsFile(app, "none.bin", target.getPath()));
        // copyAssetsAllFiles gives -1 for an empty target, leaves no target for a missing asset,
        // and returns 0 and copies a real asset byte for byte.
        assertEquals(-1, gesture.copyAssetsAllFiles(app, "pnet50.bin", ""));
        gesture.copyAssetsAllFiles(app, "none.bin", target.getPath());
        assertFalse(target.exists());
        assertEquals(0, gesture.copyAssetsAllFiles(app, "rnet50.param", target.getPath()));
        assertArrayEquals(asset("rnet50.param"), Files.readAllBytes(target.toPath()));
    }
}
