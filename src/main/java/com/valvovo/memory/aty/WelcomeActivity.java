/*
 * Decides at launch whether to show a three-page vertical intro. A string flag in private
 * preferences defaults to "1"; on first run it is set to "0" and the pages are shown. On later
 * runs the screen finishes at once and starts the main and startup activities. The enter button on
 * the last page starts the same two activities.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.main.MainActivity;
import com.valvovo.memory.superview.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
	private static final String TAG = "test";
	private VerticalViewPager viewpager = null;
	private List<View> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		SharedPreferences sp = getSharedPreferences("is_fist_open",
				Activity.MODE_PRIVATE);
		String is_fist_open = sp.getString("is_fist_open", "1");
		Log.d("is_fist_open", is_fist_open);
		// A missing key returns the default "1", so the first launch counts as first. The flag is
		// written before the intro is seen, so leaving the intro early still skips it next time.
		// commit writes synchronously.
		if (is_fist_open == null || is_fist_open.equals("1")) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("is_fist_open", "0");
			editor.commit();
		} else {
			finish();
			// Both activities are started in sequence, so StartupActivity, started second, sits
			// above MainActivity.
			startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
			startActivity(new Intent(WelcomeActivity.this, StartupActivity.class));
			// Returning here skips the pager setup, which leaves viewpager null for onDestroy.
			return;
		}

		viewpager = (VerticalViewPager) findViewById(R.id.vp_viewpager);
		list = new ArrayList<View>();

		list.add(getLayoutInflater().inflate(R.layout.fragment_welcome1, null));
		list.add(getLayoutInflater().inflate(R.layout.fragment_welcome2, null));
		list.add(getLayoutInflater().inflate(R.layout.fragment_welcome3, null));

		// Index 2 is the third page, inflated from fragment_welcome3, which holds the enter
		// button.
		ImageButton ibtn_enter = (ImageButton) list.get(2).findViewById(R.id.ibtn_enter);
		ibtn_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
				startActivity(new Intent(WelcomeActivity.this, StartupActivity.class));
			}
		});
		viewpager.setAdapter(new ViewPagerAdapter(list));
	}

	@Override
	protected void onDestroy() {
		Log.d("in WelcomeActivity:", "in onDestroy()");
		// viewpager is null when onCreate took the early-exit branch.
		if (viewpager != null) {
			viewpager.removeAllViews();
		}
		super.onDestroy();
	}

	/**
	 * Works on the same three inflated views for the whole session. instantiateItem adds a view
	 * and returns that view as its key, so isViewFromObject compares by identity, and destroyItem
	 * removes the view at that position.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> list = null;

		public ViewPagerAdapter(List<View> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
