/*
 * A Vitamio VideoView that takes its measured size from a width and height handed to setWH instead
 * of from the parent's constraints. Each measure pass reads the two stored fields, so a new size
 * shows only after the next layout.
 */
package com.telvatix.hs.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import io.vov.vitamio.widget.VideoView;

public class FullVideoView extends VideoView {
    /**
     * Both stay 0 until setWH is called, so until then the view measures as 0 by 0.
     */
    private int  videoW = 0;
    private int  videoH = 0;

    public FullVideoView(Context context) {
        super(context);
    }

    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the values; nothing here requests a layout, so the new size applies on the next
     * measure pass.
     */
    public void setWH(int w, int h){
        videoW = w;
        videoH = h;
    }

   @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the values set via setWH, not from the parent's measure specs
        int width = View.MeasureSpec.getSize(videoW);
        int height = View.MeasureSpec.getSize(videoH);
        Log.e("onMeasure", "width " + width + " height " + height + " videoW " + videoW + " videoH " + videoH + " widthMeasureSpec " + widthMeasureSpec + " heightMeasureSpec " + heightMeasureSpec);

        // getSize only strips the two mode bits, so a plain pixel count such as 1280 from setWH
        // comes through as 1280.
        setMeasuredDimension(width, height);
    }
}
