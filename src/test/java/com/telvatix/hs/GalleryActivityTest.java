/*
 * Robolectric tests of GalleryActivity over files written to the app's external Pictures and
 * Movies folders with chosen modification times. The fileType extra picks the opening tab: 1 for
 * photos, 2 for videos. Helpers read the grid's ScanAdapter items and its picList of marked paths,
 * and tap cells through performItemClick. The tests show that the photo list leaves out
 * Video-prefixed JPEGs and lists newest first. They also show that deleting a video removes the
 * JPEG named Video plus the video's base name.
 */
package com.telvatix.hs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvatix.hs.activity.GalleryActivity;
import com.telvatix.hs.activity.ImagePagerActivity;
import com.telvatix.hs.activity.MyVideoPlayer;
import com.telvatix.hs.madpeter.ScanAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File pictures;
    private File movies;

    @Before
    public void setUp() {
        // Registered before any activity is built, so media queries made while it starts have a
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        movies = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Writes a one-byte file and sets its modification time, which decides the list order;
     * ImagePagerActivityTest uses it too.
     */
    static File file(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(1);
        out.close();
        // Times are in milliseconds, so a file given 2000000 is newer than one given 1000000 and
        // lists first.
        f.setLastModified(modified);
        return f;
    }

    private GalleryActivity open(int fileType) {
        return Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("fileType", fileType)).setup().get();
    }

    private static List<String> items(GalleryActivity a) {
        ScanAdapter grid = (ScanAdapter) ((GridView) a.findViewById(R.id.fileGV)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            items.add(grid.getItem(i));
        }
        return items;
    }

    private static List<String> marked(GalleryActivity a) {
        // Reads the adapter's picList field directly: the paths marked in select mode, in the
        // order they were marked.
        return ((ScanAdapter) ((GridView) a.findViewById(R.id.fileGV)).getAdapter()).picList;
    }

    private static void tap(GalleryActivity a, int position) {
        ((GridView) a.findViewById(R.id.fileGV)).performItemClick(null, position, 0);
    }

    private static int barLeft(GalleryActivity a) {
        // The tab bar's left margin shows the active tab: 0.34 of the screen width for photos and
        // 0.49 for videos, for example 367 and 529 on a 1080-pixel screen.
        return ((FrameLayout.LayoutParams) a.findViewById(R.id.fileBar).getLayoutParams()).leftMargin;
    }

    @Test
    public void listsPicturesNewestFirstTabsSwitchAndTapsOpenPagerOrPlayer() throws IOException {
        String older = file(pictures, "Picture1.jpg", 1000000).getAbsolutePath();
        String newer = file(pictures, "Picture2.jpg", 2000000).getAbsolutePath();
        // This Video-prefixed JPEG sits beside the pictures but is left out of the photo list.
        file(pictures, "Video3.jpg", 3000000);
        String clip = file(movies, "3.mp4", 3000000).getAbsolutePath();
        GalleryActivity a = open(1);
        int w = a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(Arrays.asList(newer, older), items(a));

        tap(a, 1);
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // Tapping position 1 passes that index and the older file's path to the pager.
        assertEquals(1, pager.getIntExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, -1));
        assertEquals(older, pager.getStringExtra(ImagePagerActivity.FILENAME));

        // The video tab swaps the list in place without starting an activity.
        a.findViewById(R.id.fileVideo).performClick();
        assertEquals(Arrays.asList(clip), items(a));
        assertEquals((int) (w * 0.49), barLeft(a));
        tap(a, 0);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(MyVideoPlayer.class.getName(), player.getComponent().getClassName());
        // A video tap opens the player with the clip's path instead of the pager.
        assertEquals(clip, player.getStringExtra(MyVideoPlayer.VIDEO_URL));

        a.findViewById(R.id.filePhoto).performClick();
        assertEquals(Arrays.asList(newer, older), items(a));
        assertEquals((int) (w * 0.34), barLeft(a));
    }

    @Test
    public void emptyFolderShowsNoVideoToast() {
        open(2);
        // An empty video folder shows this toast when the activity starts.
        assertEquals("No Video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectModeMarksAndUnmarksAndSelectAllTogglesBack() throws IOException {
        String a1 = file(movies, "a.mp4", 2000000).getAbsolutePath();
        String b1 = file(movies, "b.mp4", 1000000).getAbsolutePath();
        GalleryActivity a = open(2);
        // Select mode turns taps into marking, so no activity is started.
        a.findViewById(R.id.fileSelect).performClick();
        tap(a, 0);
        assertEquals(Arrays.asList(a1), marked(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A second tap on the same cell unmarks it.
        tap(a, 0);
        assertTrue(marked(a).isEmpty());
        a.findViewById(R.id.fileSelectAll).performClick();
        // Select all marks every file in list order; pressing it again clears every mark.
        assertEquals(Arrays.asList(a1, b1), marked(a));
        a.findViewById(R.id.fileSelectAll).performClick();
        assertTrue(marked(a).isEmpty());
    }

    @Test
    public void deleteAsksAndOnlyYesRemovesTheVideoAndItsCover() throws IOException {
        File clip = file(movies, "a.mp4", 2000000);
        File cover = file(pictures, "Videoa.jpg", 2000000);
        String other = file(movies, "b.mp4", 1000000).getAbsolutePath();
        GalleryActivity a = open(2);
        a.findViewById(R.id.fileSelect).performClick();
        tap(a, 0);

        a.findViewById(R.id.fileDelete).performClick();
        // The negative button leaves the files and the list unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(clip.exists());
        assertEquals(2, items(a).size());

        a.findViewById(R.id.fileDelete).performClick();
        // Yes deletes the marked video and its cover, and the grid then lists only the other
        // video.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertFalse(cover.exists());
        assertEquals(Arrays.asList(other), items(a));
    }

    @Test
    public void aFileTappedBeforeSelectAllIsUnselectedByOneTapAndKept() throws IOException {
        File kept = file(movies, "a.mp4", 2000000);
        File gone = file(movies, "b.mp4", 1000000);
        GalleryActivity a = open(2);
        a.findViewById(R.id.fileSelect).performClick();
        tap(a, 0);
        a.findViewById(R.id.fileSelectAll).performClick();
        // After select all, one tap on a.mp4 leaves only b.mp4 marked, so only b.mp4 is deleted.
        tap(a, 0);
        assertEquals(Arrays.asList(gone.getAbsolutePath()), marked(a));
        a.findViewById(R.id.fileDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(kept.exists());
        assertFalse(gone.exists());
    }

    @Test
    public void aRecycledCellDropsTheEarlierFilesImage() throws IOException {
        file(movies, "a.mp4", 2000000);
        file(pictures, "Videoa.jpg", 2000000);
        file(movies, "b.avi", 1000000);
        GridView grid = open(2).findViewById(R.id.fileGV);
        // Cell 0 is built fresh, then given a red image as if a picture had loaded into it.
        View cell = grid.getAdapter().getView(0, null, grid);
        ImageView image = cell.findViewById(R.id.imageIv);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        // Reusing that cell for b.avi, which has no cover JPEG, must clear the earlier image.
        grid.getAdapter().getView(1, cell, grid);
        assertNull(image.getDrawable());
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling runs anything the button queued on the main looper before the checks.
        shadowOf(getMainLooper()).idle();
    }
}
