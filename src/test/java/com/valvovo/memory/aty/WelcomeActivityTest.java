/*
 * Tests the welcome flow: on the first launch WelcomeActivity shows a three-page guide whose enter
 * button starts MainActivity with StartupActivity on top. A later launch skips the guide and
 * starts the same pair at once, and the splash screen closes itself within five seconds of
 * main-looper time.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void firstLaunchShowsGuideThenLaterLaunchGoesStraightToMain() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_viewpager);
		// The guide has three pages; the test moves to the last one and idles the looper so the
		// page change is processed before the enter button is pressed.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		welcome.findViewById(R.id.ibtn_enter).performClick();
		assertTrue(welcome.isFinishing());
		// Robolectric hands back the last started first: StartupActivity sits on top of MainActivity.
		Intent startup = shadowOf(welcome).getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// Only create runs here: on this launch the screen finishes at once and starts the same
		// two screens without showing the guide.
		ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).create();
		assertTrue(again.get().isFinishing());
		assertEquals(StartupActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());

		// The splash screen is built from the exact intent the welcome screen sent.
		StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
		assertFalse(splash.isFinishing());
		// Advancing the main looper by five seconds runs the splash screen's delayed close.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
	}
}
