/*
 * Turns a horizontal ViewPager into a vertical one without touching its paging logic: each touch
 * is remapped before the pager sees it, and after every scroll step the pages are moved so that
 * the horizontal scroll offset shows as vertical movement.
 */
package com.valvovo.memory.superview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down: touches reach it with x and y swapped (scaled to the view),
 * and each page, laid out side by side as usual, is drawn back over the pager and as far below
 * as it lies to the right.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		for (int i = 0; i < getChildCount(); i++) {
			View page = getChildAt(i);
			// dx is how far the page's left edge lies right of the current scroll; in a 400x800
			// pager the next page at dx 400 is moved back 400 and down 800.
			float dx = page.getLeft() - getScrollX();
			page.setTranslationX(-dx);
			page.setTranslationY(dx * getHeight() / getWidth());
		}
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float x = ev.getX();
		// Scaling keeps proportions: a touch at the bottom of an 800 px high view becomes one at
		// the right edge of a 400 px wide one.
		ev.setLocation(ev.getY() * getWidth() / getHeight(), x * getHeight() / getWidth());
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Swapping twice restores the coordinates, so the shared event reaches the children with
		// its own x and y.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
