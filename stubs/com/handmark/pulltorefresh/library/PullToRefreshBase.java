// Stand-in for the handmark PullToRefresh library's base view: wraps a scrollable view and calls the
// listener once when the user drags past its top or bottom, until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only BOTH is declared; the library's Mode also has DISABLED, PULL_FROM_START, PULL_FROM_END
	 * and MANUAL_REFRESH_ONLY.
	 */
	public enum Mode { BOTH }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private float startY;
	private final float touchSlop, pullDistance;

	/**
	 * No header or footer loading view is built and no ptr attributes are read, unlike the
	 * library, which shows an indicator during a pull and a refresh.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = 48 * getResources().getDisplayMetrics().density;
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// Children from the layout go into the refreshable view.
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child == refreshableView) super.addView(child, index, params);
		else ((ViewGroup) refreshableView).addView(child, index, params);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	// Both directions always pull: BOTH is the only mode the app sets.
	public void setMode(Mode mode) {
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	// 1 for a drag down at the top, -1 for a drag up at the bottom, 0 otherwise.
	private int pull(MotionEvent ev, float min) {
		float dy = ev.getY() - startY;
		if (dy > min && !refreshableView.canScrollVertically(-1)) return 1;
		if (dy < -min && !refreshableView.canScrollVertically(1)) return -1;
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) startY = ev.getY();
		return !refreshing && ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull(ev, touchSlop) != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) startY = ev.getY();
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && listener != null) {
			int dir = pull(ev, pullDistance);
			refreshing = dir != 0;
			if (dir > 0) listener.onPullDownToRefresh(this);
			if (dir < 0) listener.onPullUpToRefresh(this);
		}
		return true;
	}
}
