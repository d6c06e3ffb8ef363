/*
 * Robolectric tests for the app's helper classes: file listings by age and extension, JPEG saving,
 * video duration and its text, copying into and sharing from the media store, Wi-Fi signal and
 * name handling, sound playback and tablet detection. setUp registers the media store provider,
 * writes a picture and a clip holding the texts picture and movie so later copies can be compared
 * by content, and builds a WifiStateReceiver over an ImageView whose drawable level the Wi-Fi
 * tests read. Small helpers build the rest: file() makes backdated entries, rssi(), send() and
 * wifiName() set shadowed network state, and column() and stored() read provider rows.
 */
package com.telvatix.hs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.telvatix.hs.activity.MyAppliction;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.MediaUtils;
import com.telvatix.hs.utils.SPUtils;
import com.telvatix.hs.utils.WifiStateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mediastore.MediaStoreProvider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileManageSys, MediaUtils, WifiStateReceiver and MyAppliction. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Ages in milliseconds used to backdate files.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private Application app;
    private Activity activity;
    private File dir, pic, clip;
    private ImageView icon;
    private WifiStateReceiver receiver;

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // FileProvider keeps its roots in a static cache, but each Robolectric test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list folder is not made here; the listing test relies on its first getPhone_Photos
        // call leaving it in place, as file() creates entries without making the folder.
        dir = new File(app.getExternalFilesDir(null), "list");
        pic = write(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p.jpg"), "picture");
        clip = write(new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "c.mp4"), "movie");
        icon = new ImageView(app);
        // A plain ColorDrawable gives the icon a drawable whose level the receiver can set and
        // level() can read.
        icon.setImageDrawable(new ColorDrawable());
        receiver = new WifiStateReceiver(app, icon);
    }

    private static File write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private String file(String name, long age) throws IOException {
        File f = new File(dir, name);
        // Names starting with dir become directories, others empty files; either must be newly
        // created.
        assertTrue(name.startsWith("dir") ? f.mkdir() : f.createNewFile());
        // Backdates the modification time by age, so HOUR puts it one hour before now.
        assertTrue(f.setLastModified(System.currentTimeMillis() - age));
        return f.getAbsolutePath();
    }

    private static boolean isRed(File jpg) {
        // JPEG is lossy, so red is checked with margins at pixel (4, 4) of the 8 by 8 image rather
        // than as an exact color.
        int p = BitmapFactory.decodeFile(jpg.getPath()).getPixel(4, 4);
        return Color.red(p) > 200 && Color.blue(p) < 60;
    }

    private String column(Uri uri, String name) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private String stored(Uri row) throws IOException {
        return new String(Files.readAllBytes(Paths.get(column(row, MediaStore.MediaColumns.DATA))));
    }

    private Intent shared() {
        // Consumes the next started activity, a chooser, and returns the intent wrapped in its
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private int level() {
        return icon.getDrawable().getLevel();
    }

    private void rssi(boolean withIp) throws Exception {
        // The WifiInfo with RSSI -50 becomes the connection info before the RSSI broadcast; the
        // tests expect level 4 with an IP address and 0 without one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (withIp) {
            shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.9"));
        }
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        receiver.onReceive(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));
    }

    private static NetworkInfo network(NetworkInfo.State state, int type) {
        // Network info that reports itself available, with the given type and connection state and
        // no detailed state.
        return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
    }

    private void send(String action, NetworkInfo.State state, int wifiState) {
        // Both extras are always attached; for WIFI_STATE_CHANGED the network state passed is
        // null.
        receiver.onReceive(app, new Intent(action).putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(state, ConnectivityManager.TYPE_WIFI)));
    }

    private boolean wifiName(String ssid, int type) {
        NetworkInfo info = network(NetworkInfo.State.CONNECTED, type);
        // The SSID is put in the active network's extra info, which is where the tests expect
        // getWifiName to find it.
        shadowOf(info).setExtraInfo(ssid);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return WifiStateReceiver.getWifiName(app);
    }

    @Test
    public void listingsAreNewestFirstAndFiltered() throws IOException {
        String path = dir.getPath();
        // A folder with no files lists nothing.
        assertTrue(FileManageSys.getPhone_Photos(path).isEmpty());
        // Ages from one hour to nine days fix a newest-first order; week.mp4 is one minute inside
        // seven days, and dir.mp4 is a folder with a video extension.
        String jpg = file("new.jpg", HOUR), mp4 = file("a.mp4", 2 * HOUR), avi = file("b.avi", 3 * HOUR),
                sub = file("dir.mp4", 5 * HOUR), mov = file("c.mov", 6 * HOUR), week = file("week.mp4", 7 * DAY - 60_000),
                oldJpg = file("old.jpg", 8 * DAY), oldMp4 = file("old.mp4", 9 * DAY);

        // getPhone_Photos lists all eight entries by age, the folder and the videos included.
        assertEquals(asList(jpg, mp4, avi, sub, mov, week, oldJpg, oldMp4), FileManageSys.getPhone_Photos(path));
        // Only new.jpg is both a .jpg and younger than seven days; old.jpg at eight days falls
        // out.
        assertEquals(asList(jpg), FileManageSys.getLatestSevenDayPhotos(path));
        // Videos take .mp4, .avi and .mov but skip the dir.mp4 folder and the .jpg files.
        assertEquals(asList(mp4, avi, mov, week, oldMp4), FileManageSys.getPhone_Videos(path));
        // The seven-day video list keeps only .mp4 files: a.mp4 and week.mp4, while b.avi and
        // c.mov are dropped and old.mp4 is too old.
        assertEquals(asList(mp4, week), FileManageSys.getLatestSevenDayVideos(path));
        // getComposition_Videos takes every .mp4 file regardless of age.
        assertEquals(asList(mp4, week, oldMp4), FileManageSys.getComposition_Videos(path));
    }

    @Test
    public void savedJpegIsOverwrittenOnlyByWriteCover() {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), blue = red.copy(red.getConfig(), true);
        red.eraseColor(Color.RED);
        blue.eraseColor(Color.BLUE);
        // savePicture writes Picture plus the given name, here Pictureshot.jpg, into the app's
        // Pictures folder.
        assertTrue(FileManageSys.savePicture(app, red, true, "shot"));
        File shot = new File(pic.getParent(), "Pictureshot.jpg");
        assertTrue(isRed(shot));
        String folder = shot.getParent() + "/";
        // write_bitmap refuses to replace an existing file and leaves the red image, while
        // write_cover replaces it with blue.
        assertFalse(FileManageSys.write_bitmap(folder, app, blue, shot.getName()));
        assertTrue(isRed(shot));
        FileManageSys.write_cover(folder, app, blue, shot.getName());
        assertFalse(isRed(shot));
        // A null bitmap makes savePicture return false.
        assertFalse(FileManageSys.savePicture(app, null, true, "none"));
    }

    @Test
    public void videoDurationElseZeroAndThePlayerIsReleased() {
        // The MediaPlayer shadow reports 61500 ms for the clip's data source; no other source gets
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(61_500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer shadow created, so the test can see that the one used for the
        // clip ended in END, the state after release.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals(61_500, FileManageSys.getVideoDuration(app, clip.getPath()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A source without media info yields 0.
        assertEquals(0, FileManageSys.getVideoDuration(app, pic.getPath()));
    }

    @Test
    public void durationStringRounds() {
        // Milliseconds round to whole seconds before mm:ss: 1499 gives 1 s, 61500 gives 62 s or
        // 01:02, and 599500 gives 600 s or 10:00.
        assertEquals("00:01", FileManageSys.durationLongToString(1_499));
        assertEquals("01:02", FileManageSys.durationLongToString(61_500));
        assertEquals("10:00", FileManageSys.durationLongToString(599_500));
    }

    @Test
    public void picturesAndVideosGoToTheMediaStore() throws IOException {
        // Each save sends a media-scanner broadcast whose data is the new media store row, and
        // that row's DATA file holds the copied text.
        assertTrue(MediaUtils.savePictoAlbum(app, pic.getPath(), "jpg"));
        assertTrue(MediaUtils.saveVideoToAlbumIfNeed(app, clip.getPath()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals("picture", stored(sent.get(0).getData()));
        assertEquals("movie", stored(sent.get(1).getData()));
        // copyFile returns false for a missing source.
        assertFalse(MediaUtils.copyFile(pic.getPath() + "x", new ByteArrayOutputStream()));

        // A source that can't be copied leaves no empty entry behind.
        assertFalse(MediaUtils.savePictoAlbum(app, pic.getPath() + "x", "jpg"));
        assertFalse(MediaUtils.saveVideoToAlbumIfNeed(app, clip.getPath() + "x"));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"p.jpgx"}, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void shareVideosOpensAChooser() {
        Uri uri = MediaUtils.getFileProvider(app, clip);
        // The FileProvider row reports SIZE 5, the length of the text movie.
        assertEquals("5", column(uri, OpenableColumns.SIZE));
        MediaUtils.ShareVideos(activity, clip.getPath(), "Share");
        assertEquals(uri, shared().getParcelableExtra(Intent.EXTRA_STREAM));
        // A path with no file behind it starts no activity at all.
        MediaUtils.ShareVideos(activity, clip.getPath() + "x", "Share");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareImagesTakesTheRowElseAFileUri() throws IOException {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, pic.getAbsolutePath());
        // Only pic gets a media store row; the list then passes pic, q.jpg and a path with no
        // file.
        Uri stored = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File other = write(new File(pic.getParent(), "q.jpg"), "q");
        MediaUtils.ShareImages(activity, new ArrayList<>(asList(pic.getPath(), other.getPath(), other.getPath() + "x")), "Share");
        // pic is shared through its row's URI, q.jpg through a FileProvider URI, and the missing
        // path is dropped, keeping list order.
        assertEquals(asList(stored, MediaUtils.getFileProvider(app, other)), shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rssiSetsTheLevel() throws Exception {
        rssi(true);
        assertEquals(4, level());
        // At the same RSSI, losing the IP address resets the level to 0.
        rssi(false);
        assertEquals(0, level());
    }

    @Test
    public void disconnectOrDisableResetTheLevel() {
        icon.setImageLevel(3);
        // A connected network state and enabled Wi-Fi leave the level at 3, while a disconnect or
        // disabled Wi-Fi each reset it to 0.
        send(WifiManager.NETWORK_STATE_CHANGED_ACTION, NetworkInfo.State.CONNECTED, 0);
        send(WifiManager.WIFI_STATE_CHANGED_ACTION, null, WifiManager.WIFI_STATE_ENABLED);
        assertEquals(3, level());
        send(WifiManager.NETWORK_STATE_CHANGED_ACTION, NetworkInfo.State.DISCONNECTED, 0);
        assertEquals(0, level());
        icon.setImageLevel(3);
        send(WifiManager.WIFI_STATE_CHANGED_ACTION, null, WifiManager.WIFI_STATE_DISABLED);
        assertEquals(0, level());
    }

    @Test
    public void wifiNameNeedsALongerSsid() {
        // Only the quoted SSID passes; the prefix alone, the prefix not at the start, a mobile
        // network and no active network all give false.
        assertTrue(wifiName("\"CAMTECH_0042\"", ConnectivityManager.TYPE_WIFI));
        assertFalse(wifiName("CAMTECH_", ConnectivityManager.TYPE_WIFI));
        assertFalse(wifiName("HOME_CAMTECH_1", ConnectivityManager.TYPE_WIFI));
        assertFalse(wifiName("CAMTECH_0042", ConnectivityManager.TYPE_MOBILE));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(WifiStateReceiver.getWifiName(app));
    }

    @Test
    public void playSoundUnlessVolumeIsOff() {
        // The application's static SoundPool is read so its shadow can tell which raw resource was
        // played.
        SoundPool pool = ReflectionHelpers.getStaticField(MyAppliction.class, "mSoundPool");
        assertNotEquals(0, MyAppliction.playSound(app, MyAppliction.ID_TAKEPHOTO, 0));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.takephoto));
        shadowOf(pool).clearPlayed();
        // commit writes synchronously, so isVolume false is in effect for the next call, which
        // then returns 0 and plays nothing.
        app.getSharedPreferences(SPUtils.FILE_NAME, 0).edit().putBoolean("isVolume", false).commit();
        assertEquals(0, MyAppliction.playSound(app, MyAppliction.ID_TAKEPHOTO, 0));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.takephoto));
    }

    @Test
    public void tabletByScreenSize() {
        assertFalse(MyAppliction.isTabletDevice(app));
        // The default qualifiers are not a tablet; adding the large screen size makes
        // isTabletDevice return true.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(MyAppliction.isTabletDevice(app));
    }
}
