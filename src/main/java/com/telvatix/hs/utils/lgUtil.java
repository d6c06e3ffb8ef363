/*
 * Static helpers for bitmaps and views. They save a bitmap as a JPEG file, place a view in a
 * FrameLayout and read the screen height by passing straight to ScreenDesUtil, and give a view a
 * rounded background with a stroke.
 */
package com.telvatix.hs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class lgUtil {
    private static final String TAG = "lgUtil";

    /**
     * Writes the bitmap to path as a JPEG.
     */
    public static void SaveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90 of 100. The stream closes when the block ends, and an IOException from
            // opening, writing or closing is logged rather than thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "SaveBitmap: " + path, e);
        }
    }

    public static void setViewFLayout(double x, double y, double w, double h, View view) {
        ScreenDesUtil.setFLayout(x, y, w, h, view);
    }

    public static int getScreenH(Context context) {
        return ScreenDesUtil.getH(context);
    }

    /**
     * Gives the view a rounded background of color with a stroke of strokeWidth in strokeColor.
     */
    public static void setRadius(int color, int strokeWidth, int strokeColor, float radius, View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        // Replaces any earlier background of the view.
        view.setBackground(drawable);
    }
}
