/*
 * Options screen with two square buttons and a round back button, all positioned from the screen
 * size. Tapping the photo or video button starts GalleryActivity through the single Intent built
 * in onCreate, with the FILETYPE extra set to 1 or 2. The back button closes the screen.
 */
package com.telvatix.hs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.ScreenDesUtil;

/**
 * @description：选项界面
 */

public class FileActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView photos;
    private ImageView videos;
    private ImageView back;
    private Intent intent;
    private int w;//屏幕宽度
    private int h;//屏幕高度
    private int enterTag = 1;//1:进图库显示照片  2：进视图库播放视频

    /**
     * Extra key; GalleryActivity reads the same string and falls back to 1 (photos) when it is
     * absent.
     */
    public static final String FILETYPE = "fileType";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        w = ScreenDesUtil.getW(this);
        h = ScreenDesUtil.getH(this);
        photos = findViewById(R.id.filePho);
        videos = findViewById(R.id.fileRecord);
        back = findViewById(R.id.fileBack);

        // Both buttons are squares of side 0.25*h with top 0.375*h. With w=1920 and h=1080: side
        // 270, l=(960-135)/2=412.5, so photos sit at x=412.5 and videos at 960+206.25=1166.25. w/2
        // is integer division.
        double w1 = h*0.25;
        double left = h*0.75;
        double le = w/2;
        double l = (le - w1/2)/2;
        ScreenDesUtil.setFLayout(l,left/2,w1,w1,photos);
        ScreenDesUtil.setFLayout(w/2+l/2,left/2,w1,w1,videos);
        double p = h*0.12;
        ScreenDesUtil.setFLayout(w*0.02,h*0.06,p,p,back);

        intent = new Intent(this,GalleryActivity.class);
        photos.setOnClickListener(this);
        videos.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.filePho:
                enterTag = 1;
                intent.putExtra(FILETYPE,1);
                startActivity(intent);
                break;
            case R.id.fileRecord:
                enterTag = 2;
                intent.putExtra(FILETYPE,2);
                startActivity(intent);
                break;
            case R.id.fileBack:
                finish();
                break;
        }
    }
}
