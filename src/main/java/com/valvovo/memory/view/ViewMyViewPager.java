/*
 * ViewPager that never intercepts touches. The base pager still processes each event, but its
 * answer is discarded so children always receive the gesture.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class ViewMyViewPager extends ViewPager {

    public ViewMyViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// 从不拦截触摸事件，交由子视图处理
        super.onInterceptTouchEvent(event);
        return false;
    }
}
