/*
 * Launches the app under Robolectric and prints its first screen. The test registers
 * MediaStoreProvider under the "media" authority, looks up the package's launch intent, builds
 * that activity through setup() and walks the window's view tree. print() recurses depth first and
 * skips any view that is not VISIBLE along with its whole subtree. For each visible view it writes
 * a TextView's non-empty text with its id and a clickable mark, or names the class of any other
 * clickable view.
 */
package com.telvatix.hs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mediastore.MediaStoreProvider;

/**
 * Starts the app in its host: Robolectric creates the application, registers the media store
 * stand-in, launches the launcher activity that the manifest names and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so queries made while it starts find a
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is read from the manifest's launch intent rather than fixed, and it
        // must extend Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + launcher.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id gets an empty name. The text line then leaves the name out, but the
        // clickable line prints empty parentheses.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text \"" + ((TextView) view).getText() + "\"" + (id.isEmpty() ? "" : " (" + id + ")")
                    + (view.isClickable() ? " clickable" : ""));
        } else if (view.isClickable()) {
            System.out.println("clickable " + view.getClass().getSimpleName() + " (" + id + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
