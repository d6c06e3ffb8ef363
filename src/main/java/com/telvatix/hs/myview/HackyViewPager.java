/*
 * A ViewPager subclass whose two constructors only pass the context and the XML attributes on,
 * adding no behaviour of its own.
 */
package com.telvatix.hs.myview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the picture pager screen.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
