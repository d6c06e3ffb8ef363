// Stand-in for the vendor's GL video view (com.lgGlView.lgXxhView), a renderer. A plain View: each NV21
// frame is converted to ARGB in Java and shown as the view's background; while recording, the frame is
// also handed to the stand-in lgHwEncoder.
package com.lgGlView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class lgXxhView extends View {
    private lgHwEncoder encoder;

    public lgXxhView(Context context) {
        super(context);
    }

    public lgXxhView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDrawFrame(byte[] nv21, int w, int h) {
        if (nv21 == null || w <= 0 || h <= 0 || nv21.length < w * h * 3 / 2) {
            return;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int vu = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                // BT.601 limited range, 8-bit fixed point
                int c = 298 * ((nv21[y * w + x] & 0xff) - 16) + 128;
                int v = (nv21[vu + (x & ~1)] & 0xff) - 128;
                int u = (nv21[vu + (x & ~1) + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(c + 409 * v) << 16
                        | clamp(c - 100 * u - 208 * v) << 8 | clamp(c + 516 * u);
            }
        }
        setBackground(new BitmapDrawable(getResources(), Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)));
        if (encoder != null) {
            encoder.encode(nv21);
        }
    }

    private static int clamp(int fixed) {
        return Math.max(0, Math.min(255, fixed >> 8));
    }

    public void startLRecord(int w, int h, lgHwEncoder.lgHwEncoderInterface cb) {
        encoder = new lgHwEncoder(w, h, cb);
    }

    public void stopRecord() {
        if (encoder != null) {
            lgHwEncoder e = encoder;
            encoder = null;
            e.stop();
        }
    }
}
