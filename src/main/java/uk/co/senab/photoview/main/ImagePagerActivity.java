/*
 * Reads the URL list once in onCreate and serves it both to a FragmentStatePagerAdapter, which
 * builds an ImageDetailFragment per position on demand, and to a page listener that writes the
 * position label. The start page is set after the listener is attached, and the listener is then
 * called by hand, because setCurrentItem reports nothing when the index stays at 0.
 */
package uk.co.senab.photoview.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valvovo.memory.R;

import java.util.ArrayList;

/**
 * Pages through the pictures of the extra "image_urls" (one ImageDetailFragment each), starting at
 * "image_index", with "n/total" shown in the indicator.
 */
public class ImagePagerActivity extends FragmentActivity {
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_image_detail_pager);
		final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// A state adapter drops the state of far pages, so a long list does not keep every
		// fragment.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public Fragment getItem(int position) {
				return ImageDetailFragment.newInstance(urls.get(position));
			}
		});
		ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so the second of five pictures shows with arguments 2
				// and 5 in the viewpager_indicator format.
				indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
			}
		};
		pager.setOnPageChangeListener(listener);
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
		listener.onPageSelected(pager.getCurrentItem());
	}
}
