package com.telvatix.hs.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.SPUtils;

import io.vov.vitamio.Vitamio;

import java.util.HashMap;

/**
 * Process-wide setup: on start it initializes the Vitamio library and builds one static SoundPool,
 * loading the shutter sound into it and mapping ID_TAKEPHOTO to the pool's sound id. playSound and
 * isTabletDevice are static helpers that screens call without an instance, and playSound depends
 * on onCreate having filled the pool and the map.
 */
public class MyAppliction extends Application{
    // 播放器对象
    private static SoundPool mSoundPool = null;
    // 音源保存表
    private static HashMap<Integer, Integer> soundID = new HashMap<Integer, Integer>();
    // 图片音源id
    public final static Integer ID_TAKEPHOTO = 1;
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化视频解码库
        Vitamio.isInitialized(getApplicationContext());
        initSound();
    }

    // 初始化
    public  void initSound() {
        // 5.0以后 SoundPool的新建方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Android 5 the pool allows 4 streams with music-stream attributes. Earlier
            // versions allow 6 on the system stream.
            SoundPool.Builder builder = new SoundPool.Builder();
            // 传入音频数量
            builder.setMaxStreams(4);
            // AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            // 设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            // 加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool = builder.build();
        }
        // 低版本的 SoundPool的新建方式
        else {
            // 第一个参数是可以支持的声音数量，第二个是声音类型，第三个是声音品质
            mSoundPool = new SoundPool(6, AudioManager.STREAM_SYSTEM, 5);
        }

        // 加载音频资源，第三个参数为优先级（目前未使用）
        int id = mSoundPool.load(this, R.raw.takephoto, 1);
        soundID.put(ID_TAKEPHOTO, id);
    }



    /**
     * 播放音频
     * @param context 上下文
     * @param pos 选择播放的音频id
     * @param loop 是否循环0为不循环
     * @return 播放的流id，未开启声音时为0
     */
    public static int playSound(Context context, int pos, int loop) {
        //读取是否开启声音
        boolean isVolume = (Boolean)SPUtils.get(context, "isVolume",true);
        // The "isVolume" preference defaults to true, so sound plays unless false was stored.
        // Playback uses full volume on both sides, normal rate, and loop as the repeat count.
        if(isVolume){
            //第一个参数soundID 、第二个参数leftVolume为左侧音量值（范围= 0.0到1.0）
            //第三个参数为右侧音量、第四个参数为优先级、第五个参数为循环次数，0不循环，-1循环
            //第六个参数为速率，速率最低0.5最高为2，1代表正常速度
            return mSoundPool.play(soundID.get(pos), 1, 1, 0, loop, 1);
        }else {
            return 0;
        }
    }
   //判断是平板还是手机
    public static boolean isTabletDevice(Context activityContext) {
        // True for the large and extra-large screen size classes, because the masked size value is
        // compared against LARGE.
        return (activityContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
