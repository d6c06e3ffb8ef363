/*
 * Robolectric tests of ImagePagerActivity, opened with a start index and a picture path, over
 * JPEGs written to the app's external Pictures folder. The pager lists Picture files newest first
 * and leaves out Video-prefixed ones. The tests check four things: the indicator and title follow
 * the page, sharing sends a chooser with the current picture's FileProvider Uri, delete removes
 * the shown file and finishes the screen after the last one, and a tap on the picture hides and
 * shows the bars.
 */
package com.telvatix.hs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.telvatix.hs.activity.ImagePagerActivity;
import com.telvatix.hs.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    private File pictures;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // FileProvider keeps its roots in a static cache, but each Robolectric test has new folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private ImagePagerActivity open(int index, File file) {
        return Robolectric.buildActivity(ImagePagerActivity.class, new Intent()
                .putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, index)
                .putExtra(ImagePagerActivity.FILENAME, file.getAbsolutePath())).setup().get();
    }

    private static String text(ImagePagerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void deleteYes(ImagePagerActivity a) {
        a.findViewById(R.id.hackdelete).performClick();
        // In the delete prompt, the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets work queued by the deletion run before the checks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pagesFollowIndicatorAndTitleAndShareTheCurrentPictureUri() throws IOException {
        File p1 = GalleryActivityTest.file(pictures, "Picture1.jpg", 1000000);
        File p2 = GalleryActivityTest.file(pictures, "Picture2.jpg", 2000000);
        GalleryActivityTest.file(pictures, "Video2.jpg", 3000000);
        // Newest first puts Picture2 at page 0 and Picture1 at page 1, so index 1 shows 2/2 with
        // that name; Video2.jpg is not counted.
        ImagePagerActivity a = open(1, p1);
        assertEquals("2/2", text(a, R.id.indicator));
        assertEquals("Picture1.jpg", text(a, R.id.name_tv));

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("1/2", text(a, R.id.indicator));
        assertEquals("Picture2.jpg", text(a, R.id.name_tv));

        a.findViewById(R.id.systemshared).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is the current picture's file name.
        assertEquals("Picture2.jpg", chooser.getStringExtra(Intent.EXTRA_TITLE));
        ArrayList<Uri> uris = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // No media row holds the picture, and from Q on the store takes no _data path: the FileProvider's Uri.
        assertEquals(Arrays.asList(MediaUtils.getFileProvider(a, p2)), uris);
    }

    @Test
    public void withNoPicturesShareAndDeleteDoNothing() {
        // The named file is never written, so the pager opens with no pages.
        ImagePagerActivity a = open(0, new File(pictures, "Picture1.jpg"));
        a.findViewById(R.id.systemshared).performClick();
        // Sharing with no page starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        deleteYes(a);
        // Delete with no page leaves the pager empty and does not throw.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void deleteYesRemovesThePictureAndTheLastOneClosesThePager() throws IOException {
        File p1 = GalleryActivityTest.file(pictures, "Picture1.jpg", 1000000);
        File p2 = GalleryActivityTest.file(pictures, "Picture2.jpg", 2000000);
        // Index 0 is Picture2, the newest.
        ImagePagerActivity a = open(0, p2);
        deleteYes(a);
        assertFalse(p2.exists());
        // After one delete the other picture remains as page 1 of 1, and the screen stays open.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("1/1", text(a, R.id.indicator));
        assertFalse(a.isFinishing());
        deleteYes(a);
        assertFalse(p1.exists());
        // Deleting the last picture finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void tapOnThePictureTogglesTheBarsAndBackFinishes() throws IOException {
        File p1 = GalleryActivityTest.file(pictures, "Picture1.jpg", 1000000);
        ImagePagerActivity a = open(0, p1);
        View photo = a.findViewById(R.id.pager).findViewById(R.id.photoview);
        photo.performClick();
        // Advancing the clock two seconds lets delayed work from the tap run before the bars are
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, a.findViewById(R.id.hackytitle).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.hackybottom).getVisibility());
        // A second tap shows both bars again with no idling.
        photo.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.hackytitle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hackybottom).getVisibility());

        a.findViewById(R.id.hackyback).performClick();
        assertTrue(a.isFinishing());
    }
}
