/*
 * Robolectric tests for lxDialog and the MyDataAdapter RecyclerView adapter. The shared callback
 * records cancel, commit and dismiss events as the event name plus the request code. On commit of
 * code 3 it opens a new prompt from inside the callback, which lets a test check that the dismiss
 * following a commit does not close the newer dialog. Dialog views are looked up in the dialog
 * Robolectric saw shown last. The list test checks the highlight of the selected row and that a
 * touch reports a click only when it ends in ACTION_UP.
 */
package com.telvatix.hs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvatix.hs.madpeter.MyDataAdapter;
import com.telvatix.hs.myview.lxDialog;
import com.telvatix.hs.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** lxDialog and the MyDataAdapter list. */
@RunWith(RobolectricTestRunner.class)
public class DialogAndListTest {
    private final lxDialog dialog = lxDialog.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Records events in order; choose and timeout events are not recorded.
     */
    private final lxDialog.Callback callback = new lxDialog.Callback() {
        public void onlxDialogChose(int which, Map.Entry<String, Integer> entry) { }
        public void onlxDialogDismiss(int which) { events.add("dismiss" + which); }
        public void onlxDialogCancel(int which) { events.add("cancel" + which); }
        public void onlxDialogCommit(int which) {
            events.add("commit" + which);
            // Opening a prompt from within commit tests that the dismissal that follows a commit
            // leaves the new prompt showing.
            if (which == 3) {
                dialog.showPrompt(activity, this, 9, "Next");
            }
        }
        public void onlxDialogTimeOut(int which) { }
    };
    private Activity activity;
    private int height;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The note prompts size their panel as fractions of this screen height.
        height = activity.getResources().getDisplayMetrics().heightPixels;
    }

    @After
    public void tearDown() {
        // close(false) shuts any dialog still open without adding a dismiss event, as
        // aSecondShowClosesTheFirst shows.
        dialog.close(false);
    }

    private static <T extends View> T view(int id) {
        // Reads from the dialog shown last, so after a second show it finds the newer dialog's
        // views.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int color(View v) {
        // Expects a plain colour background; any other drawable throws ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void buttonsReportTheirEventThenDismiss() {
        dialog.showPrompt(activity, callback, 7, "Delete?");
        assertEquals("Delete?", text(R.id.lxDialogPromptTip));
        // Cancel reports cancel, then dismiss, and closes the dialog.
        view(R.id.lxDialogPromptCancelBtn).performClick();
        assertFalse(dialog.isShowing());
        dialog.showPromptNote(activity, callback, 8, "Save?", 0);
        // With last argument 0 the panel is a quarter of the screen height, for example 480 on a
        // 1920-pixel screen.
        assertEquals((int) (0.25f * height), view(R.id.bottomDialogLayout).getLayoutParams().height);
        assertEquals("OK", text(R.id.lxDialogPromptCommitBtn));
        view(R.id.lxDialogPromptCommitBtn).performClick();
        // Each button reports its own event before the dismiss, tagged with the code given to its
        // show call.
        assertEquals(Arrays.asList("cancel7", "dismiss7", "commit8", "dismiss8"), events);
    }

    @Test
    public void aPromptOpenedFromACallbackStaysOpen() {
        dialog.showPrompt(activity, callback, 3, "First");
        // Commit on code 3 makes the callback open prompt 9.
        view(R.id.lxDialogPromptCommitBtn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Next", text(R.id.lxDialogPromptTip));
        // mWhat holds the code of the prompt now showing.
        assertEquals(9, dialog.mWhat);
        // The first prompt's dismiss is still reported, but prompt 9 stays open and adds no event.
        assertEquals(Arrays.asList("commit3", "dismiss3"), events);
    }

    @Test
    public void aSecondShowClosesTheFirst() {
        dialog.showPromptNote(activity, callback, 1, "note", 1);
        // Note type 1 makes the panel 0.18 of the screen height, for example 345 on a 1920-pixel
        // screen.
        assertEquals((int) (0.18f * height), view(R.id.bottomDialogLayout).getLayoutParams().height);
        Dialog first = ShadowDialog.getLatestDialog();
        // Showing another prompt closes the first one, which reports its dismiss.
        dialog.showPrompt1(activity, callback, 2, "bottom");
        assertFalse(first.isShowing());
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.BOTTOM, ShadowDialog.getLatestDialog().getWindow().getAttributes().gravity);
        // close(false) adds no dismiss event, and a later close() on the closed dialog adds none
        // either.
        dialog.close(false);
        dialog.close();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("dismiss1"), events);
    }

    @Test
    public void showPrompt2LabelsByLanguage() {
        dialog.showPrompt2(activity, callback, 4, "?");
        // Without a stored languageSelect the labels are Japanese.
        assertEquals("はい", text(R.id.lxDialogPromptCommitBtn));
        assertEquals("いいえ", text(R.id.lxDialogPromptCancelBtn));
        // Writes the key into the SPUtils preferences file. commit() makes the write finish before
        // the next show reads it.
        activity.getSharedPreferences(SPUtils.FILE_NAME, 0).edit().putInt("languageSelect", 1).commit();
        dialog.showPrompt2(activity, callback, 4, "?");
        assertEquals("YES", text(R.id.lxDialogPromptCommitBtn));
        assertEquals("NO", text(R.id.lxDialogPromptCancelBtn));
    }

    @Test
    public void listHighlightsTheSelectedRowAndReportsATouch() {
        MyDataAdapter adapter = new MyDataAdapter(activity, Arrays.asList("English", "日本語", "中文"));
        // Marks row 1 as the selected one.
        adapter.setmPosition(1);
        List<Integer> clicks = new ArrayList<>();
        adapter.setOnItemClickListener((a, position) -> clicks.add(position));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its rows before getChildAt is used.
        shadowOf(getMainLooper()).idle();

        assertEquals("日本語", ((TextView) list.getChildAt(1).findViewById(R.id.dataTv)).getText().toString());
        int itembg = activity.getResources().getColor(R.color.itembg);
        assertEquals(itembg, color(list.getChildAt(1)));
        // Only the selected row has the itembg colour at rest; the others are transparent.
        assertEquals(Color.TRANSPARENT, color(list.getChildAt(0)));
        View row = list.getChildAt(2);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A press that is cancelled reports no click.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertTrue(clicks.isEmpty());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A pressed row shows the highlight even though row 2 is not selected. On release it turns
        // transparent again and reports position 2.
        assertEquals(itembg, color(row));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Color.TRANSPARENT, color(row));
        assertEquals(Arrays.asList(2), clicks);
    }
}
