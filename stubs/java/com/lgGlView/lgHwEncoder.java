// Stand-in for the vendor's hardware H.264 encoder (com.lgGlView.lgHwEncoder), a device. It makes no real
// H.264: as the stand-ins' recording format (README) describes, it hands a 9-byte "SPS" carrying the size
// and a 5-byte "PPS" once, then one "access unit" per frame that is the NV21 frame itself, synchronously
// on the caller's thread.
package com.lgGlView;

import android.os.SystemClock;

public class lgHwEncoder {
    public interface lgHwEncoderInterface {
        void lgHwEncoderSpsPps(byte[] sps, byte[] pps, int w, int h);

        void lgHwEncoderH264(byte[] buf, long ptms, int flg);

        void lgHwEncoderStop();
    }

    private final int w;
    private final int h;
    private final lgHwEncoderInterface cb;
    private long firstMs = -1;

    public lgHwEncoder(int w, int h, lgHwEncoderInterface cb) {
        this.w = w;
        this.h = h;
        this.cb = cb;
    }

    public void encode(byte[] nv21) {
        long now = SystemClock.uptimeMillis();
        int flg = 0;
        if (firstMs < 0) {
            firstMs = now;
            flg = 1;
            byte[] sps = {0, 0, 0, 1, 0x67, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h};
            byte[] pps = {0, 0, 0, 1, 0x68};
            cb.lgHwEncoderSpsPps(sps, pps, w, h);
        }
        cb.lgHwEncoderH264(nv21, now - firstMs, flg);
    }

    public void stop() {
        cb.lgHwEncoderStop();
    }
}
