package com.obnefen.etkamobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager hosting zoomable images. A multi-touch zoom on a page can make ViewPager throw
 * "pointerIndex out of range" while intercepting; such a touch is left to the page.
 */
public class HackyViewPager extends ViewPager {
	
	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
