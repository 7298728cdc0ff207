/*
 * Creates a fragment with two uploaded pictures and opens its detail screen. It then taps the
 * second thumbnail and opens the image pager with the intent that the tap started. It checks the
 * starting page, the page indicator and paging back, and that a single tap on an image closes the
 * pager. ENV.MAINATY is static, so tearDown sets it back to null along with the logout.
 */
package uk.co.senab.photoview.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.FragActivity;
import com.valvovo.memory.aty.LemmaActivityTest;
import com.valvovo.memory.aty.main.MainActivity;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Login;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
		ENV.MAINATY = null;
	}

	@Test
	public void pagesTheDownloadedPicturesFromTheTappedOneAndClosesOnATap() throws Exception {
		TestSupport.loginNewUser("看图人");
		// nanoTime % 100000 gives a suffix from 0 to 99999, so a rerun is unlikely to reuse a tag
		// that already has a fragment.
		String tag = "双图" + System.nanoTime() % 100000;
		// Both uploaded URLs are passed as one string separated by ";".
		String pics = TestSupport.uploadPicture(Color.RED) + ";" + TestSupport.uploadPicture(Color.GREEN);
		Frag.createFragWithLemma(tag, "事物", Login.token, pics, "两张图", "", "1", "1");
		// The main activity is only created, not started or resumed, before the detail screen is
		// opened.
		Robolectric.buildActivity(MainActivity.class).create();
		FragActivity frag = Robolectric.buildActivity(FragActivity.class, LemmaActivityTest.openDetail(tag)).setup().get();
		((LinearLayout) frag.findViewById(R.id.ll_images)).getChildAt(1).performClick();
		Intent in = shadowOf(frag).getNextStartedActivity();
		final ArrayList<String> files = in.getStringArrayListExtra("image_urls");
		TestSupport.waitFor(() -> new File(files.get(0).substring(7)).exists() && new File(files.get(1).substring(7)).exists());

		final ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, in).setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		TextView indicator = (TextView) pager.findViewById(R.id.indicator);
		// The second thumbnail (child 1) was tapped, so the pager opens on index 1 and the
		// one-based indicator reads 2/2.
		assertEquals(1, vp.getCurrentItem());
		assertEquals("2/2", indicator.getText().toString());
		vp.setCurrentItem(0);
		assertEquals("1/2", indicator.getText().toString());
		// instantiateItem gives the fragment for page 0, whose bitmap loads in the background.
		final ImageDetailFragment first = (ImageDetailFragment) vp.getAdapter().instantiateItem(vp, 0);
		TestSupport.waitFor(() -> first.mBitmap != null);

		View image = first.getView().findViewById(R.id.image);
		// A down and an up at the same time and place, both at the image centre, make a single
		// tap.
		long t = SystemClock.uptimeMillis();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			image.dispatchTouchEvent(MotionEvent.obtain(t, t, a, image.getWidth() / 2, image.getHeight() / 2, 0));
		// Idling the main looper for a second lets any delayed tap handling run before the
		// finishing check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(pager.isFinishing());
	}
}
