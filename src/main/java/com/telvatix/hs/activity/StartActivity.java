/*
 * Shows a live stream from the shared lxjlPro instance, with buttons to snap a photo, start or
 * stop recording, open FileActivity, mirror the picture and leave. While resumed, the activity is
 * mPro's callback receiver: onStreamCbk draws frames of type 2 on the lgXxhView, and onCntStateCbk
 * restarts playback. Recording runs through the view's encoder, whose callbacks here open the file
 * in mPro on SPS/PPS, pass H.264 buffers and close it. Meanwhile a Timer polls mPro.RecTimes and
 * hands the formatted time through UI_Handler to the screen. One timestamp T names the photo
 * PictureT.jpg, the video T.mp4 and its cover VideoT.jpg.
 */
package com.telvatix.hs.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.MediaScannerNotifier;
import com.telvatix.hs.utils.MediaUtils;
import com.telvatix.hs.utils.ScreenDesUtil;
import com.telvatix.hs.utils.lxAnimation;
import com.lgGlView.lgHwEncoder;
import com.lgGlView.lgXxhView;
import com.briviLio.LogicLib;
import com.briviLio.lxjlPro;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends AppCompatActivity implements View.OnClickListener, lxjlPro.Callback,lgHwEncoder.lgHwEncoderInterface{
    /**
     * 控件
     */
    private ImageView home;//主页
    private ImageView takephoto;//拍照
    private ImageView record;//录像
    private ImageView file;//文件查看
    private ImageView rev;//翻转画面
    private TextView record_time;//录制时间显示
    /**
     * 变量
     */
    private int screenW;//屏幕宽
    private int screenH;//屏幕高
    private String recordTimes;
    private String name;
    private LinearLayout topLayout;

    private boolean recording = false;
    private String TAG ="START";
    private Timer mTimer;
    private String recordTime;
    /**
     * Set in onCreate from LogicLib.getLogicInstance. It delivers callbacks to this activity only
     * while Interface points here, from onResume to onPause.
     */
    private lxjlPro mPro;
    /**
     * 视频显示
     */
    private lgXxhView video_view;
    /**
     * 路径获取
     */
    private String videopath= FileManageSys.get_record_path();
    private String photopath=FileManageSys.get_snapshot_path();
    private static final int TIME_UPDATE = 2;
    private static final int PHOTO_SUCCESS = 3;
    private static final int VIDEO_SUCCESS = 4;
    private static final int ANIMATE_TAG = 7;
    private String recordPath;
    private String photoFileName;
    private String videoFileName;
    /**
     * Built with no Looper argument while the activity is constructed, so it handles messages on
     * the main thread. The timer thread uses it to hand recordTime to record_time.
     */
    private  Handler UI_Handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case TIME_UPDATE://更新UI

                    Log.e("recordTimes", "recordTimes "+recordTime);

                    record_time.setText(recordTime);
                    break;
                case PHOTO_SUCCESS:
                    // photoFileName must be set before this message arrives; the media scanner
                    // then indexes the file.
                    if(!photoFileName.isEmpty()){
                        new MediaScannerNotifier(StartActivity.this,photoFileName);
                    }
                    break;
                case VIDEO_SUCCESS:
                    if(null!=videoFileName){
                        new MediaScannerNotifier(StartActivity.this,videoFileName);
                    }
                    break;
                case ANIMATE_TAG:
                    // Runs a 300 ms animator through 0, 0.8 and back to 0. Then, if mPro is idle
                    // (RecState 0), it restores the idle record icon.
                    lxAnimation.Animator(300, new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Object tmp = animation.getAnimatedValue();
                            if (tmp instanceof lxAnimation.Anim) {
                                lxAnimation.Anim current = (lxAnimation.Anim) tmp;
                            }
                        }
                    }, null, new lxAnimation.Anim(0.f, 0.f), new lxAnimation.Anim(0.8f, 0.8f), new lxAnimation.Anim(0.f, 0.f));
                    //设置动画
                    if (mPro.RecState()== 0) {
                        record.setImageResource(R.mipmap.takephotoorvideo);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        initView();
        initLayout();
        home.setOnClickListener(this);
        takephoto.setOnClickListener(this);
        record.setOnClickListener(this);
        file.setOnClickListener(this);
        rev.setOnClickListener(this);

        File photoFolder = new File(photopath);
        File videoFolder = new File(videopath);
        if (!photoFolder.exists()) {
            photoFolder.mkdirs();
        }
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }
        // Must run before onResume, which uses mPro.
        mPro = LogicLib.getLogicInstance();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-registers this activity, then Connect(0) and StPlay(-1) start the stream.
        mPro.Interface = this;
        mPro.Connect(0);
        mPro.StPlay(-1);
    }

    @Override
    protected void onPause() {
        // Clearing Interface stops frame and state callbacks while hidden; nothing here
        // disconnects until onDestroy or back press.
        mPro.Interface = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no tick reads mPro after it is stopped.
        logicStopTimerTask();
        mPro.StStop();
        mPro.DisConnect();
        mPro.Interface = null;
        super.onDestroy();
    }
    /**
     * 初始化布局
     */
    private void initLayout(){
        screenW = ScreenDesUtil.getW(StartActivity.this);
        screenH = ScreenDesUtil.getH(StartActivity.this);
        Log.e("initLayout", "initLayout w "+screenW+" h "+screenH);
        /**最上方控制部分*/
        double topLeft = (screenW - screenW*0.9)/2;
        double topWidth = screenW*0.9;
        double topTop = screenH*0.05208;
        double topHeight = screenH*0.10694;
        ScreenDesUtil.setFLayout(topLeft, topTop, topWidth, topHeight, topLayout);
        /**
         * record_time控制层
         */
        float rTimeFont = screenH * 0.03f;
        record_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, rTimeFont);
        // Sits just under the top bar at 45% of the width.
        ScreenDesUtil.setFLayout(screenW*0.45, topTop+topHeight, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, record_time);
    }
    /**
     * 初始化控件
     */
    private void initView(){
        home = findViewById(R.id.flyHome);
        takephoto = findViewById(R.id.flyPhoto);
        record = findViewById(R.id.flyRecord);
        file = findViewById(R.id.flyFile);
        rev = findViewById(R.id.flyRev);
        topLayout = findViewById(R.id.topLayout);
        /**视频层*/
        record_time = findViewById(R.id.rTime);
        video_view = findViewById(R.id.videoView);

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flyHome:
                finish();
                break;
            case R.id.flyPhoto:
                // One timestamp gives both the file name Picture<time>.jpg and the album name
                // <time>.jpg.
                Date dt=new Date();
                String fileTime = FileManageSys.y_sformat.format(dt);
                String fileName = takePhoto(fileTime,true);
                // Writes a 384x288 JPEG to fileName; only a 0 result copies it into the album.
                int result = mPro.Capture(384, 288, fileName);
                if(result==0){
                    MediaUtils.savePictoAlbum(StartActivity.this,fileName,fileTime+".jpg");
                }
                // The toast shows whatever Capture returned. Its text is chosen by the two-letter
                // system language and falls back to English; Dutch uses a literal string.
                String photoLanguage = ScreenDesUtil.getSystemLanguage(StartActivity.this);
                String photoTipStr = null;
                if(photoLanguage.equals("zh")){
                    photoTipStr = getString(R.string.takephotoChinese);
                }else if(photoLanguage.equals("ja")){
                    photoTipStr = getString(R.string.takephotoJapanese);
                }else if(photoLanguage.equals("fr")){
                    photoTipStr = getString(R.string.takephotoFrenchLan);
                }else if(photoLanguage.equals("de")){
                    photoTipStr = getString(R.string.takephotoGerman);
                }else if(photoLanguage.equals("it")){
                    photoTipStr = getString(R.string.takephotoItalian);
                }else if(photoLanguage.equals("nl")){
                    photoTipStr = "Maak foto's";
                }else if(photoLanguage.equals("pl")){
                    photoTipStr = getString(R.string.takephotoPolski);
                }else if(photoLanguage.equals("es")){
                    photoTipStr = getString(R.string.takephotoSpanish);
                }else if(photoLanguage.equals("pt")){
                    photoTipStr = getString(R.string.takephotoPortuguese);
                }else {
                    photoTipStr = getString(R.string.takephotoEnglish);
                }
                Toast.makeText(StartActivity.this,photoTipStr, Toast.LENGTH_SHORT).show();
                break;
            case R.id.flyRecord:
                record();
                break;
            case R.id.flyFile:
                Intent intent = new Intent(StartActivity.this, FileActivity.class);
                startActivity(intent);
                break;
            case R.id.flyRev:
                // Mirrors the picture; a second tap turns it back.
                video_view.setScaleX(-video_view.getScaleX());
                break;
        }
    }
    /**
     * Builds a JPEG path with the Picture prefix for a snapshot or the Video prefix for a
     * recording cover. From Android 10 both go to the app's own Pictures folder; below it they go
     * to FileManageSys's snapshot or record folder. For time T and a photo below Android 10, the
     * result is the snapshot path plus PictureT.jpg.
     */
    private String takePhoto(String fileTime,boolean isPhoto){
        String photoPath = null;
        File appSpecificExternalDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if(isPhoto){
                photoPath =FileManageSys.get_snapshot_path();
            }else {
                photoPath =FileManageSys.get_record_path();
            }

        } else {
            if(appSpecificExternalDir != null){
                photoPath = appSpecificExternalDir.getAbsolutePath() + "/";
            }
        }
        return photoPath+(isPhoto?"Picture":"Video")+fileTime+".jpg";
    }
    /**
     * Toggles on mPro.RecState(): 0 means idle, so recording starts; any other state stops it.
     */
    public void record(){
        Log.e("record", "record "+mPro.RecState());
        if(mPro.RecState()==0) {
            Date dt=new Date();
            String t= FileManageSys.y_sformat.format(dt);
            name = FileManageSys.get_record_path()+t+".mp4";
            // The cover VideoT.jpg is taken first, with the same timestamp T as the video T.mp4,
            // so the file list can pair them by name.
            String photoPath = takePhoto(t,false);
            mPro.Capture(384, 288,photoPath);
            //拍摄封面图
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                recordPath = FileManageSys.get_record_path();
            } else {
                // From Android 10 the video goes to the app's own Movies folder, while its cover
                // is in the app's Pictures folder.
                recordPath  = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
            }
            name = recordPath+t+".mp4";
            // Starts the view's encoder with this activity as its callback. The file is opened
            // later, in lgHwEncoderSpsPps, using name, so name must be final before this call.
            video_view.startLRecord(384,288,this);
            record_time.setVisibility(View.VISIBLE);
            logicStartTimerTask();

        }else {
            record_time.setVisibility(View.GONE);
            // The encoder is stopped, and the timer cancelled, before the file is handed to the
            // album.
            video_view.stopRecord();
            logicStopTimerTask();
            MediaUtils.saveVideoToAlbumIfNeed(this,name);
        }
    }

    /**
     * Formats milliseconds as mm:ss with two-digit padding, and minutes do not wrap at 60. For
     * example, 65000 ms gives 01:05 and 3725000 ms gives 62:05.
     */
    public String lgformatTime(long millisSeconds){
        long totalSeconds = millisSeconds/1000;
        long second = totalSeconds % 60;
        long minute = (totalSeconds/60);
        String secStr = null;
        String minStr = null;
        if(minute < 10){
            minStr = "0";
        }else {
            minStr = "";
        }
        minStr += minute;
        if(second < 10){
            secStr = "0";
        }else {
            secStr = "";
        }
        secStr += second;
        return minStr+":"+secStr;
    }
    /**
     * 开启定时器用于记录录像时候的时间
     */
    private void logicStartTimerTask(){

        // A new Timer is made on every start, after any running one is cancelled. It first fires
        // at once and then every 200 ms. recordTime is written on the timer thread and read by
        // UI_Handler.
        logicStopTimerTask();
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long rTime = mPro.RecTimes();
                recordTime = lgformatTime(rTime);
                Log.e("recordTime", "time "+rTime+"  recordTime "+recordTime);
                UI_Handler.sendEmptyMessage(TIME_UPDATE);
            }
        }, 0, 200);
    }
    /**
     * 销毁定时器
     */
    private void logicStopTimerTask(){
        // Does nothing when no timer exists, so it can run before any start or twice in a row.
        if(null!=mTimer){
            mTimer.cancel();
            mTimer = null;
        }
    }
    @Override
    public void onCaptureCbk(lxjlPro lxjlPro, int lgError, String jpgFileName) {
    }

    @Override
    public void onSrlDataCbk(lxjlPro lxjlPro, byte[] bytes) {

    }

    @Override
    public void onCntStateCbk(lxjlPro lxjlPro, int state) {
        // Connection state 2 restarts playback with StPlay(-1).
        if (state == 2) {
            mPro.StPlay(-1);
        }
    }

    @Override
    public void onStreamCbk(lxjlPro lxjlPro, lxjlPro.lgFrameInFo frameInfo) {
        // Only frames of type 2 are drawn, using their buffer, width and height.
        if(frameInfo.FrameType == 2) {
            video_view.onDrawFrame(frameInfo.FrameBuf,frameInfo.W,frameInfo.H);
        }
    }
    @Override
    public void onBackPressed() {
        // super finishes the activity first, then the disconnect and stop run; onDestroy repeats
        // the stop and disconnect.
        super.onBackPressed();
        mPro.DisConnect();
        mPro.StStop();
        mPro.Interface = null;
    }
    @Override
    public void lgHwEncoderSpsPps(byte[] sps, byte[] pps, int w, int h) {
        if ((sps != null) && (pps != null)) {
            if (mPro.RecState()== 0) {
                int mode = 0;
                if (mPro.SlRecStart(w, h, false, name, mode)== 0) {
                    mPro.RecSpsPps(sps, pps);
                }
            }
        }
    }

    @Override
    public void lgHwEncoderH264(byte[] buf, long ptms, int flg) {
        if (buf == null) {
            return;
        }
        // Buffers are written only while RecState is 2 and RecMode is 1; all others are dropped.
        if ((mPro.RecState()== 2) && (mPro.RecMode()== 1)) {

            mPro.RecH264(buf, ptms, flg);
        }
    }

    @Override
    public void lgHwEncoderStop() {
        // Closes the recording unless mPro is already idle.
        if (mPro.RecState()!= 0) {
            mPro.RecStop();
        }
    }

}
