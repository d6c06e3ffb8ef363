/*
 * Wraps a native session context: the constructor gets an opaque handle from ntvCreate, and each
 * public method passes that handle to a matching native call for connecting, playback, capture,
 * recording and data forwarding. Events come back through the private lg*Cbk methods. These queue
 * Messages on MyHandler, which later invokes the registered Callback on the handler's thread. The
 * static initializer loads both native libraries and builds the storage folders before any
 * instance exists. Destroy must come last, because it zeroes the handle that every other call
 * reuses.
 */
package com.briviLio;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class lxjlPro {

    //全局常量
    public static final String TAG="lxjlPro";
    public static final String LcPicPath;
    public static final String LcRecPath;
    public static final String LocalPath;
    public static final String SdCarPath;
    public static final String GdMapPath;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the instance, so
     * all Callback methods run on that thread. For the LogicLib singleton, that is the thread that
     * first initializes LogicLib.
     */
    private final MyHandler mHandler = new MyHandler(this);

    static {
        // If either library fails to load, class initialization throws UnsatisfiedLinkError and
        // neither this class nor LogicLib can be used.
        System.loadLibrary("lxffmpeg");
        System.loadLibrary("lxjlPro");
        // Each path is the external storage root plus a subfolder under lxjlPro, ending in a slash
        // so a file name can be appended directly.
        LcPicPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/lxjlPro/LcPic/";
        LcRecPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/lxjlPro/LcRec/";
        LocalPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/lxjlPro/Local/";
        SdCarPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/lxjlPro/SdCar/";
        GdMapPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/lxjlPro/Map/";
    }

    /*************************************************************/
    //lgFrameInFo
    /*************************************************************/
    public static class lgFrameInFo{
        /**
         * FtypeStr and StypeStr are indexed by code. The last entry of each is the fallback for
         * out-of-range values.
         */
        private static final String[] FtypeStr={"h264","jpeg","yuv420","未知"};
        private static final String[] StypeStr={"实时","点播","未知"};
        public  int       UserId;
        public  long      DisplayMs;
        public  long      Pts;
        public  int       FrameRate;
        public  int       FrameType; //00-H264  01-JPEG
        public  int       FrameNum;  //渲染序号
        public  int       W;
        public  int       H;
        public  byte[]    FrameBuf;  //数据

        @Override
        public String toString() {
            int type=FrameType;
            // Clamps bad codes to the last label. For example, FrameType 5 or -1 becomes index 3,
            // so toString never throws on an unknown type.
            if(type<0||type>=FtypeStr.length){
                type=FtypeStr.length-1;
            }
            // A null FrameBuf prints a length of 0 instead of failing.
            return String.format(Locale.ENGLISH, "lxFrameInFo: %dx%d  %-6s %-6d  %d  %d", W, H, FtypeStr[type], FrameNum, FrameBuf!=null?FrameBuf.length:0, Pts);
        }
    }

    /*************************************************************/
    //Callback
    /*************************************************************/
    public interface Callback {
        void onCntStateCbk(lxjlPro mLxjlPro, int state);
        void onStreamCbk(lxjlPro mLxjlPro, lgFrameInFo SigFrame);
        void onSrlDataCbk(lxjlPro mLxjlPro, byte[] SrlData);
        void onCaptureCbk(lxjlPro mLxjlPro, int lgError, String jpgFileName);
    }
    /**
     * While Interface is null, queued events are still dispatched but silently dropped. Assign it
     * before Connect to see the first state change.
     */
    public lxjlPro.Callback Interface=null;
    /*************************************************************/
    //flag/ctx
    /*************************************************************/
    public  int          DecodeType=0;
    /**
     * Opaque native handle from ntvCreate. It is zero after Destroy, and later calls pass that
     * zero to native code.
     */
    private long         lgCntx=0;
    public lgFrameInFo    lastFrame=null;

    /***********************************************************************/
    //const
    /***********************************************************************/
    public lxjlPro(String libName) {
        lgCntx=ntvCreate(libName);
    }

    /**
     * Keeps the native result, clears the handle, then returns the result. Calling Destroy twice
     * passes 0 the second time.
     */
    public int Destroy(){
        int rst=ntvDestroy(lgCntx);
        lgCntx=0;
        return rst;
    }

    public int Connect(int linkType){
        return ntvConnectInt(lgCntx,linkType);
    }
    public int DisConnect(){
        return ntvDisConnect(lgCntx);
    }
    public int StPlay(int dataType){
        return ntvStPlay(lgCntx,dataType);
    }
    public int StStop(){
        return ntvStStop(lgCntx);
    }
    public int DataForward(byte[] dataBuf,int rsvBufType){
        return ntvDataForward(lgCntx,dataBuf);
    }
    public int Capture(int addLogo0,int align1,String jpgFileName){
        return ntvCapture(lgCntx,addLogo0,align1,jpgFileName);
    }
    public int RecMode(){
        return ntvRecModel(lgCntx);
    }
    public long RecTimes(){
        return ntvRecTimes(lgCntx);
    }
    public int RecState(){
        return ntvRecState(lgCntx);
    }
    public int RecStop(){
        return ntvRecStop(lgCntx);
    }
    public int RecStart(boolean play,String recFile){
        return ntvRecStart(lgCntx,play,recFile);
    }
    public int SlRecStart(int slice0file1,int totalTimes,boolean play,String recPath,int encMode){
        return ntvSlRecStart(lgCntx,slice0file1,totalTimes,play,recPath,encMode);
    }
    public int RecSpsPps(byte[] sps,byte[] pps){
        return ntvRecSpsPps(lgCntx,sps,pps);
    }
    public int RecH264(byte[] H264Buf,long pts,int frameType){
        return ntvRecH264(lgCntx,H264Buf,pts,frameType);
    }
    /***********************************************************************/
    //private native
    /***********************************************************************/
    private native long ntvCreate(String lgPath);
    private native int  ntvDestroy(long lgCtx);
    private native int  ntvConnectInt(long lgCtx,int linkType);
    private native int  ntvDisConnect(long lgCtx);
    private native int  ntvStPlay(long lgCtx,int dataType);
    private native int  ntvStStop(long lgCtx);
    private native int  ntvDataForward(long lgCtx,byte[] rsvBufferStr);
    private native int  ntvCapture(long lgCtx,int addLogo0,int align1,String jpgFileName);
    private native int  ntvRecModel(long lgCtx);
    private native long ntvRecTimes(long lgCtx);
    private native int  ntvRecState(long lgCtx);
    private native int  ntvRecStop(long lgCtx);
    private native int  ntvRecStart(long lgCtx,boolean play,String recFile);
    private native int  ntvSlRecStart(long lgCtx,int slice0file1,int totalTimes,boolean play,String recPath,int playMode);
    private native int  ntvRecSpsPps(long lgCtx,byte[] spsBuf,byte[] ppsBuf);
    private native int  ntvRecH264(long lgCtx, byte[] H264Buf,long pts,int IP);
    /***********************************************************************/
    //Callback information
    /***********************************************************************/
    private void lgCntStateCbk(int state){
    	   // The connection state travels in arg1, with no object payload.
    	   mHandler.lxSendMessage(mHandler.elgCntState,state,0,null,null);
    }
    private void lgStreamCbk(lgFrameInFo lgFrame){
        // Null frames are ignored, so lastFrame always keeps the most recent non-null frame.
        if(lgFrame==null){
            return;
        }
        // lastFrame is updated immediately on the calling thread, before the queued onStreamCbk
        // runs. It can therefore already point to a newer frame than the one being delivered.
        lastFrame=lgFrame;
        mHandler.lxSendMessage(mHandler.elgStream,0,0,lgFrame,null);
    }
    private void lgCaptureCbk(int lgError,String jpgFileName) {
        // The error code goes in arg1 and the file name in obj, matching how the elgCapture case
        // unpacks them.
        mHandler.lxSendMessage(mHandler.elgCapture,lgError,0,jpgFileName,null);
    }
    private void lgSrlDataCbk(byte[] srlData){
        // A null serial payload is dropped without queuing a message.
        if(srlData==null){
            return;
        }
        mHandler.lxSendMessage(mHandler.elgSrlData,0,0,srlData,null);
    }

    /***********************************************************************/
    //MyHandler
    /***********************************************************************/
    private static class MyHandler extends Handler {
        //what
        private final static int elgCntState=10;
        private final static int elgStream  =11;
        private final static int elgSrlData =17;
        private final static int elgCapture =18;

        private final static String BundleBufKey="lxBuf[]";
        /**
         * A weak reference lets the pending queue avoid keeping the owning lxjlPro alive. Messages
         * that arrive after it is collected are discarded.
         */
        private WeakReference<lxjlPro> mPro=null;
        private MyHandler(lxjlPro pro) {
            super();
            mPro=new WeakReference<lxjlPro>(pro);
        }

        /**
         * Builds a fresh Message for each event. The obj reference is passed as is, so the frame
         * or array the callback receives is the same object the sender holds.
         */
        public void lxSendMessage(int what,int arg1, int arg2, Object obj, byte[] buf) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            if (buf != null && buf.length > 0) {
                Bundle b = new Bundle();
                b.putByteArray(BundleBufKey, buf);
                msg.setData(b);
            }
            msg.setData(new Bundle());
            this.sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Resolves the owner before doing any work. A cleared reference or a null message ends
            // handling quietly.
            lxjlPro pro=mPro.get();
            if(pro==null||msg==null){
                return;
            }
            Bundle bundle= msg.getData();
            byte[] buf=null;
            if(bundle!=null) {
                buf = bundle.getByteArray(BundleBufKey);
            }
            // Each case checks Interface again at delivery time, because it may have changed since
            // the message was queued. Unknown what codes fall through to default and are ignored.
            switch (msg.what){
                case elgCntState:/* 链接结果 */
                    if(pro.Interface!=null){
                        pro.Interface.onCntStateCbk(pro,msg.arg1);
                    }
                    break;
                case elgStream:
                    if(pro.Interface!=null){
                        // The cast is sound because only lgStreamCbk sends elgStream, and it
                        // always sets obj to an lgFrameInFo.
                        pro.Interface.onStreamCbk(pro,(lgFrameInFo)msg.obj);
                    }
                    break;
                case elgSrlData:
                    if(pro.Interface!=null){
                        // Only lgSrlDataCbk sends elgSrlData, and it puts the non-null byte array
                        // in obj.
                        pro.Interface.onSrlDataCbk(pro,(byte[])msg.obj);
                    }
                    break;
                case elgCapture: //截屏结果
                    if(pro.Interface!=null){
                        // msg.arg1 carries the capture error and obj the JPEG file name, as set by
                        // lgCaptureCbk.
                        pro.Interface.onCaptureCbk(pro,msg.arg1,(String)msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
