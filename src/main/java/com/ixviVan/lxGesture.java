/*
 * Runs native hand-gesture detection on models that ship as assets. The constructor starts a
 * background thread that copies four model files into the app's external files directory. The
 * thread then creates the native context from those paths plus a signature read from manifest
 * meta-data. Detect passes that context with a YUV420 or RGBA frame and returns a list of lxBox
 * results. The context stays zero until the thread finishes, and Destroy frees it and resets it to
 * zero.
 */
package com.ixviVan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class lxGesture {
    public static final String TAG="lxGesture";
    public Context mCntx = null;
    public float Scalar = 4.0f;
    public boolean IsMarks = false;

    static {
        // Both libraries load during class initialisation, so a missing library makes the class
        // fail to load rather than failing at the first native call.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("lxGesture");
    }
    public lxGesture(Context context){
        mCntx  = context;
        // Copying and model loading run off the calling thread, so the constructor returns before
        // lxCntx is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 模型文件: 从assets拷贝到外部存储后加载
                final String sBIN[]={
                        "pnet50.bin",
                        "pnet50.param",
                        "rnet50.bin",
                        "rnet50.param"};
                String sLIB[]=new String[sBIN.length];
                File f=mCntx.getExternalFilesDir(null);
                // Without an external files directory the thread ends and lxCntx stays zero.
                if(f==null)
                    return;

                for(int i=0;i<sBIN.length;i++) {
                    String fs = sBIN[i];

                    // Each asset keeps its name under the external files directory, and the index
                    // order gives the bin, param, bin, param order that onCreate expects.
                    sLIB[i] = f.getAbsolutePath() + "/" + fs;
                    copyAssetsFile(mCntx, fs, sLIB[i]);
                }

                onCreate(mCntx, sLIB[0], sLIB[1], sLIB[2], sLIB[3]);
            }
        }).start();

    }

    public static String getInfo(Context ctx, String key) {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Looks up the string under key in this app's manifest meta-data; a missing package is
            // logged and gives null.
            return applicationInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 创建识别上下文
     **/
    private volatile long lxCntx=0;
    private void onCreate(Context context,String bin1,String param1,String bin2,String param2){
        // The signature comes from the manifest meta-data key LXLIB_SIGKEY and is null when that
        // key is absent.
        String sig=getInfo(context,"LXLIB_SIGKEY");
        this.lxCntx=ntvCreate(bin1,param1,bin2,param2, sig);

        Log.d(TAG, "lxGesture: "+this.lxCntx+"  msig:"+sig);
    }

    /**
     * 释放识别上下文
     **/
    public void Destroy(){
        ntvDestroy(this.lxCntx);
        this.lxCntx=0;
    }

    /**
     * 描述对应的结果
     **/
    public static class lxBox{
        //描述对应的结果
        // 0~3 对应的类别
        public static final String classNamestrs[] = {"无","OK","掌","YES"};
        public float x, y, w, h,score;      // 坐标与宽度
        public int classname;               // 对应的类别
        public lxBox(float aX, float aY, float aW, float aH,float as, int acn) {
            this.x = aX;
            this.y = aY;
            this.w = aW;
            this.h = aH;
            this.score=as;
            this.classname=acn;
        }
        public String getClasName(){
            int ocn=this.classname;
            // Out-of-range class values fall back to index 0, so both -1 and 4 give the first
            // name.
            if((ocn<0)||(ocn>=this.classNamestrs.length))
                ocn=0;
            return this.classNamestrs[ocn];
        }

        public String toString(){
            // Prints only the box, one decimal per value, in English number format whatever the
            // device locale is.
            return String.format(Locale.ENGLISH,"[%4.1f, %4.1f, %4.1f, %4.1f]",this.x,this.y,this.w,this.h);
        }
    };

    /**
     * 手势识别接口
     * -- 以YUV420sp
     * -- 以RGBA32
     **/
    public List<lxBox> Detect(byte[] yuv,int width,int height){
        // Uses the context as it is now, which is zero until the worker thread finishes.
        return ntvDetectYuv420P(this.lxCntx,yuv,width,height);
    }
    public List<lxBox> Detect(int[] rgba32,int width,int height){
        return ntvDetectRgba(this.lxCntx,rgba32,width,height);
    }

    private native long ntvCreate(String bin1,String param1,String bin2,String param2,String sig);
    private native void ntvDestroy(long Cntx);
    private native boolean IsMarks(long Cntx);
    private native void setIsMarks(long Cntx,boolean is);
    private native List<lxBox> ntvDetectYuv420P(long vcntx,byte[]yuv,int w,int h);
    private native List<lxBox> ntvDetectRgba(long vcntx,int[]rgba32,int w,int h);

    public int copyAssetsAllFiles(Context context, String filePath, String localPath) {
        // Returns -1 for missing arguments, -2 for a failed listing or copy, and 0 on success; a
        // folder returns the first non-zero result of its children.
        if (context == null || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(localPath))
            return -1;
        try {
            AssetManager assetManager = context.getAssets();
            String[] fileList = assetManager.list(filePath);
            if (fileList == null)
                return -2;
            // A non-empty listing marks filePath as a folder, while an empty listing is treated as
            // a file and opened directly.
            if (fileList.length > 0) {
                //文件夹
                File file = new File(localPath);
                file.mkdirs(); //创建文件夹后递归拷贝
                for (String fileName : fileList) {
                    // The first failed copy ends the walk with its result.
                    int result = copyAssetsAllFiles(context, filePath + "/" + fileName, localPath + "/" + fileName);
                    if (result != 0)
                        return result;
                }
            } else { //如果是文件
                try (InputStream inputStream = assetManager.open(filePath);
                     FileOutputStream fos = new FileOutputStream(new File(localPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // Copies in 1 KB chunks until read returns -1; try-with-resources closes both
                    // streams even when a write throws.
                    while (-1 != (byteCount = inputStream.read(buffer)))
                        fos.write(buffer, 0, byteCount);

                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    public int copyAssetsFile(Context context,String filePath,String localPath){
        if (context == null || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(localPath))
            return -1;
        File f=new File(localPath);
        // A directory at the target path cannot hold the model, so the method returns -2 without
        // copying.
        if(f.isDirectory()) {
            Log.e(TAG,"模型拷贝失败(非文件地址): "+localPath);
            return -2;
        }
        // An existing file is kept as it is, even if the asset has changed, so later starts skip
        // the copy.
        if (f.exists()) {
            Log.w(TAG,"模型已经存在,可以直接加载: assets/" + filePath+
                " -> [" + f.isFile()+"]"+ localPath);
            return 0;
        }
        long sth = System.currentTimeMillis();
        try (InputStream inputStream = context.getAssets().open(filePath);
             FileOutputStream fos = new FileOutputStream(f)) {
            byte[] buffer = new byte[1024];
            int lent = 0;
            while (-1 != (lent = inputStream.read(buffer)))
                fos.write(buffer, 0, lent);
            fos.flush();
            // Elapsed copy time in milliseconds, logged together with both paths.
            sth = System.currentTimeMillis() - sth;
            Log.i(TAG,"模型拷贝成功: "+sth+"ms   assets/" + filePath+" -> " + localPath);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"模型拷贝失败(估计文件名错误): "+localPath);
            // A partial copy would be taken for the model on the next start.
            f.delete();
        }
        return -2;
    }
}
