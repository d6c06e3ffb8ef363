package com.telvatix.hs.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Screen size, the placing of views inside a FrameLayout, and the system language.
 */
public class ScreenDesUtil {

    public static int getW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Places the view at left x and top y of its FrameLayout parent with the size w x h in pixels;
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    public static void setFLayout(double x, double y, double w, double h, View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h);
        params.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(params);
    }

    /**
     * The language code of the system locale, such as "zh", "ja" or "en".
     */
    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
