/*
 * Checks FileActivity's tiles. The photo tile opens GalleryActivity with file type 1, the record
 * tile opens it with type 2, and the back button finishes the activity.
 */
package com.telvatix.hs;

import android.content.Intent;

import com.telvatix.hs.activity.FileActivity;
import com.telvatix.hs.activity.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    @Test
    public void tilesOpenTheGalleryWithTheirFileTypeAndBackFinishes() {
        FileActivity files = Robolectric.buildActivity(FileActivity.class).setup().get();
        files.findViewById(R.id.filePho).performClick();
        // getNextStartedActivity takes each intent off the queue, so the second lookup sees only
        // the record tile's intent.
        Intent photos = shadowOf(files).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, photos.getIntExtra(FileActivity.FILETYPE, 0));
        files.findViewById(R.id.fileRecord).performClick();
        assertEquals(2, shadowOf(files).getNextStartedActivity().getIntExtra(FileActivity.FILETYPE, 0));
        files.findViewById(R.id.fileBack).performClick();
        assertTrue(files.isFinishing());
    }
}
