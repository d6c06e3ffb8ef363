/*
 * Wraps a native media player behind a long handle that the constructor creates and every native
 * call receives, so each instance must be released once through lgAvRelease. Stream frames and
 * state changes arrive through the two private callback methods. These post Messages to MyHandler,
 * which then calls the registered AVPlayerInterface on the thread whose Looper the handler is
 * bound to. JPEG frames replace any JPEG frame still queued, while YUV frames queue in order.
 * CreateThumBitmap converts a YUV420 frame natively to ARGB pixels, shrinks it toward a 480-pixel
 * height and saves it.
 */
package com.ixviVan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvatix.hs.utils.lgUtil;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

public class lgAVPlayer {
    public interface AVPlayerInterface {
        /**
         * 流数据回调
         * @param player 播放器句柄
         */
        void lgAVPlayerStreamCallback(lgAVPlayer player, long lxplayer, byte[] stream, int type, int timecodehi, int timecodelo);
        /** 状态机回调
         **/
        void lgAVPlayerSateCallback(lgAVPlayer player, Ste state);
    }

    public enum Ste {Nil, Error, Open, Start, Pause, Stop}

    private static final String TAG = "lgAVPlayer";

    /**
     * Listener for frames and states. It is read on the handler thread when each message is
     * delivered, so clearing it stops later deliveries, even for messages already queued.
     */
    public AVPlayerInterface Interface = null;
    /**
     * Native player handle: zero before ntvPlayInit returns and again after lgAvRelease.
     */
    private long mlgpl = 0;
    private Context context;
    public byte Volume = 100;
    /**
     * Built with the no-argument Handler constructor, so the player must be constructed on a
     * thread that has a Looper, and every callback runs on that thread.
     */
    private final MyHandler mHandler = new MyHandler(this);

    public lgAVPlayer(Context context) {
        this.context = context;
        mlgpl = ntvPlayInit("msig");
    }

    public void lgAvRelease() {
        // Interface is cleared before the native release so that messages still queued in mHandler
        // find no listener and are dropped.
        Interface = null;
        ntvPlayRelease(mlgpl);
        mlgpl = 0;
    }

    public static String getInfo(Context ctx, String key) {
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the key is null, when the app has no meta-data, or when the key is
            // absent or holds no string; a missing package is logged and also gives null.
            if (applicationInfo != null && applicationInfo.metaData != null && key != null) {
                return applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int StartPlay(int type, String filestr) {
        return ntvStartPlay(mlgpl, type, filestr);
    }

    public void StopPlay() {
        ntvStopPlay(mlgpl);
    }

    public void ContinuePlay() {
        ntvContinuePlay(mlgpl);
    }

    public void PausePlay() {
        ntvPausePlay(mlgpl);
    }

    public Ste PlayState() {
        return getSte(ntvPlayState(mlgpl));
    }

    public void SeekTimeMs(double timeMs) {
        ntvSeekTimeMs(mlgpl, timeMs);
    }

    public int GetWidth() {
        return ntvGetWidth(mlgpl);
    }

    public int GetHeight() {
        return ntvGetHeight(mlgpl);
    }

    public long GetCurTimeMs() {
        return ntvGetCurTimeMs(mlgpl);
    }

    public long GetDurTimeMs() {
        return ntvGetDurTimeMs(mlgpl);
    }

    private static Ste getSte(int msg) {
        Ste[] stes = {Ste.Nil, Ste.Error, Ste.Open, Ste.Start, Ste.Pause, Ste.Stop};
        // Clamps the native code into the table: -3 gives Nil, 7 gives Stop, and 3 maps straight
        // to Start.
        int index = (msg < 0) ? 0 : ((msg >= stes.length) ? stes.length - 1 : msg);
        return stes[index];
    }

    public long getLgPl() {
        return mlgpl;
    }


    /**
     * 向UI主线程发送消息
     *
     * @param type     消息ID
     * @param callback 消息参数1(时间码或状态)
     * @param arglen   消息参数2
     * @param lxp      播放器句柄
     * @param msg      消息对象
     * @param streamB  流数据
     * @param fc       帧计数
     */
    private void lgAVplayerHandlerSendMessage(int type, int callback, int arglen, long lxp, Object msg, byte[] streamB, int fc) {
        // The frame bytes travel in obj, and arg1 and arg2 carry the two timecode ints or the
        // state.
        Message m = new Message();
        m.what = type;
        m.arg1 = callback;
        m.arg2 = arglen;
        m.obj = msg;
        if (streamB != null && streamB.length > 0) {
            Bundle b = new Bundle();
            b.putByteArray("byte[]", streamB);
            m.setData(b);
        }
        // This Bundle carries the player handle and the frame count, which handleMessage reads
        // back under the same two keys.
        Bundle b1 = new Bundle();
        b1.putLong("lgAVPlayer", lxp);
        b1.putInt("lgPlayerInt", fc);
        m.setData(b1);
        mHandler.sendMessage(m);
    }

    /**
     * Counts the frames passed to lgCallbacAVPlayerStream. Each stream message carries the count,
     * so MyHandler can drop a frame whose count equals the one it delivered last.
     */
    private int mFcount = 0;

    private void lgCallbacAVPlayerStream(long lxplayer, byte[] streamByteArray, int type, int mPts, int codeInt) {
        if (streamByteArray == null)
            return;

        mFcount++;
        // Type 0 is a JPEG frame, and any JPEG message not yet handled is removed first, so a slow
        // UI thread sees only the newest JPEG. All other types are YUV and queue without dropping.
        if (type == 0) {
            mHandler.removeMessages(MyHandler.eAVPlayerStreamJpeg);
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamJpeg, mPts, codeInt, lxplayer, streamByteArray, null, mFcount);
        } else {
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamYuv, mPts, codeInt, lxplayer, streamByteArray, null, mFcount);
        }
    }

    /**
     * lgAVplayer状态机回调
     * 0:    Nil,
     * 1:    Error,
     * 2:    Open,
     * 3:    Start,
     * 4:    Pause,
     * 5:    Stop
     */
    private void lgCallbacAVPlayerSate(long lgplayer, int state) {
        // State messages carry frame count 0 and skip the duplicate check in MyHandler; the raw
        // int becomes a Ste only on delivery, through getSte.
        lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerSate, state, 0, lgplayer, null, null, 0);
    }

    /**
     * 使用jni转换并保存图片
     *
     * @param arg_yuv_byte yuv420数据
     * @param arg_int_w    宽度
     * @param arg_int_h    高度
     * @param arg_strBmp   保存路径
     */
    public void CreateThumBitmap(byte[] arg_yuv_byte, int arg_int_w, int arg_int_h, String arg_strBmp) {
        // A null buffer or a width or height below 1 returns without output.
        if (arg_yuv_byte == null || arg_int_w < 1 || arg_int_h < 1)
            return;
        int[] rgba32 = ntvYuv420ToArbg32(arg_yuv_byte, arg_int_w, arg_int_h);
        if (rgba32 == null) {
            Log.e(TAG, "CreateThumBitmap: 生成设备图像失败");
            return;
        }
        Bitmap b = Bitmap.createBitmap(arg_int_w, arg_int_h, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(IntBuffer.wrap(rgba32));
        int NominalDisplayHeight = 480;
        // Integer shrink factor taken from the height: 1080/480 gives 2, so 1920x1080 is saved as
        // 960x540. Heights under 960 give 1 and keep their size, and a height of 1920 gives 4.
        int bext = Math.max(b.getHeight() / NominalDisplayHeight, 1);
        b = Bitmap.createScaledBitmap(b, b.getWidth() / bext, b.getHeight() / bext, true);
        lgUtil.SaveBitmap(b, arg_strBmp);
    }

    public native int[] ntvYuv420ToArbg32(byte[] yuv420sp, int width, int height);

    private native long ntvPlayInit(String msig);

    private native void ntvPlayRelease(long lgpl);

    private native int ntvPlayState(long lgpl);

    private native void ntvStopPlay(long lgpl);

    private native int ntvStartPlay(long lgpl, int tpe, String url);

    private native void ntvContinuePlay(long lgpl);

    private native void ntvPausePlay(long lgpl);

    private native void ntvSeekTimeMs(long lgpl, double timeMs);

    private native int ntvGetWidth(long lgpl);

    private native int ntvGetHeight(long lgpl);

    private native long ntvGetCurTimeMs(long lgpl);

    private native long ntvGetDurTimeMs(long lgpl);

    static {
        //ffmpeg
        try {
            // An UnsatisfiedLinkError is swallowed here, so a missing library shows up only as an
            // error on the first native call.
            System.loadLibrary("lxffmpeg");
            System.loadLibrary("lgAVPlayer");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }
    /**
     * 必须编写  消息处理类handler， 并且使用弱引用防止内存泄漏
     */
    private static class MyHandler extends Handler {
        private static final String elxLongKey = "elxLongKey";
        private static final String elxBufKey = "elxBufKey";
        public static final int eAVPlayerStreamJpeg = 0x1;
        public static final int eAVPlayerStreamYuv = 0x2;
        public static final int eAVPlayerSate = 0x3;


        /**
         * Held weakly so that queued messages do not keep the player alive; once the player is
         * collected, handleMessage drops every message.
         */
        private WeakReference<lgAVPlayer> PlayObj = null;
        /**
         * Frame count of the last stream message delivered; it starts at -1, so the first frame,
         * with count 1, always passes.
         */
        private int mfc = -1;

        private MyHandler(lgAVPlayer obj) {
            PlayObj = new WeakReference<>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            lgAVPlayer player = PlayObj.get();
            if (null == player || null == msg)
                return;
            Bundle b = msg.getData();
            long lgplayer = (b != null) ? b.getLong("lgAVPlayer") : 0;
            int fc = (b != null) ? b.getInt("lgPlayerInt") : 0;
            // elxBufKey is filled only by lxSendMessage; player messages carry their bytes in obj.
            byte[] data = (b != null) ? b.getByteArray(elxBufKey) : null;
            // 丢弃重复帧
            if (MyHandler.eAVPlayerStreamJpeg == msg.what || msg.what == MyHandler.eAVPlayerStreamYuv) {
                // A stream message whose count equals the last delivered count is logged and
                // dropped; state messages neither check nor update mfc.
                if (mfc == fc) {
                    Log.e(TAG, "handleMessage: " + fc);
                    return;
                }
                mfc = fc;
            }

            switch (msg.what) {
                default:
                    break;
                case MyHandler.eAVPlayerStreamJpeg:
                    if (player.Interface != null) {
                        // arg1 and arg2 hold the mPts and codeInt values, which the interface
                        // receives as timecodehi and timecodelo.
                        player.Interface.lgAVPlayerStreamCallback(player, lgplayer, (byte[]) msg.obj, 0, msg.arg1, msg.arg2);
                    }
                    break;
                case MyHandler.eAVPlayerStreamYuv:
                    if (player.Interface != null) {
                        player.Interface.lgAVPlayerStreamCallback(player, lgplayer, (byte[]) msg.obj, 1, msg.arg1, msg.arg2);
                    }
                    break;
                case MyHandler.eAVPlayerSate:
                    if (player.Interface != null) {
                        player.Interface.lgAVPlayerSateCallback(player, getSte(msg.arg1));
                    }
                    break;
            }
        }

        public void lxSendMessage(int msgid, int arg1, int arg2,
                                  Object obj, byte[] elxbuf/* Nullable */) {

            Message msg = new Message();
            msg.what = msgid;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            Bundle b = new Bundle();
            // A null or empty buffer adds no byte entry, but the empty Bundle is still attached.
            if (elxbuf != null && elxbuf.length > 0)
                b.putByteArray(elxBufKey, elxbuf);

            msg.setData(b);
            sendMessage(msg);
        }
    }
}
