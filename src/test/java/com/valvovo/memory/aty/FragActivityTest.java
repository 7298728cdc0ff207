/*
 * Drives the memory detail screen with several users against the server. The first test has one
 * user post a memory with two pictures and a full place, a hidden user like it and a third user
 * open it, then checks the texts, the map marker, the liker list, a like that works once and fails
 * the second time, and the links to the author, report, picture pager and sharing. The second
 * checks an author's own memory, a place without coordinates, a closed author and an anonymous
 * memory.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.User;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.main.ImagePagerActivity;

@RunWith(RobolectricTestRunner.class)
public class FragActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
	}

	static String text(FragActivity frag, int id) {
		return ((TextView) frag.findViewById(id)).getText().toString();
	}

	/** The next screen frag started: its class must be cls. */
	static Intent started(FragActivity frag, Class<?> cls) {
		// getNextStartedActivity consumes the intent, so each call sees the next started screen in
		// order.
		Intent next = shadowOf(frag).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void detailShowsPicturesPlaceAuthorAndLikersAndTakesOneLike() throws Exception {
		TestSupport.loginNewUser("江边人");
		String author = Login.userid;
		String tag = "外滩" + System.nanoTime() % 100000;
		// Two picture names joined with ";", which the detail screen shows as two tappable
		// pictures.
		String pics = TestSupport.uploadPicture(Color.RED) + ";" + TestSupport.uploadPicture(Color.GREEN);
		// The place is tab-separated: latitude, longitude, place name, then further address
		// fields.
		Frag.createFragWithLemma(tag, "足迹", Login.token, pics, "看江景", "31.24\t121.49\t外滩\t中山东一路\t上海\t021", "1", "1");
		TestSupport.loginNewUser("隐身人");
		// "hide" makes this user show as 匿名用户 in the liker list and unopenable from it.
		User.setUserInfo(Login.userid, "hide", "", "1", "1");
		Frag.likeFrag(LemmaActivityTest.openDetail(tag).getStringExtra("frag_id"), Login.token);
		TestSupport.loginNewUser("热心人");
		final FragActivity frag = Robolectric.buildActivity(FragActivity.class, LemmaActivityTest.openDetail(tag)).setup().get();
		final LinearLayout guys = (LinearLayout) frag.findViewById(R.id.ll_guys);
		// Waits for the one earlier like to be listed.
		TestSupport.waitFor(() -> guys.getChildCount() == 1);
		assertEquals("看江景", text(frag, R.id.tv_content));
		assertEquals("外滩", text(frag, R.id.tv_pos));
		MapView map = (MapView) frag.findViewById(R.id.mv_map);
		final Marker[] tapped = new Marker[1];
		map.getMap().setOnMarkerClickListener(m -> (tapped[0] = m) != null);
		// A tap at (50, 30) is the centre of this 100x60 layout, where the test expects the
		// memory's marker.
		map.layout(0, 0, 100, 60);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 30, 0));
		assertEquals(121.49, tapped[0].getPosition().longitude, 1e-9);
		assertEquals("江边人", text(frag, R.id.tv_username));
		// Counts are label texts: the author has one memory, and the memory one like so far.
		assertEquals("1碎片数", text(frag, R.id.tv_userfragcount));
		assertEquals("1共鸣数", text(frag, R.id.tv_likecount));
		assertEquals("匿名用户", ((TextView) guys.getChildAt(0).findViewById(R.id.tv_uname)).getText().toString());

		frag.findViewById(R.id.ibtn_like).performClick();
		TestSupport.waitFor(() -> guys.getChildCount() == 2);
		assertEquals("2共鸣数", text(frag, R.id.tv_likecount));
		// Result code 1 with the frag_id lets the opening lemma page update that card, as
		// LemmaActivityTest checks.
		assertEquals(1, shadowOf(frag).getResultCode());
		assertEquals(frag.frag_id, shadowOf(frag).getResultIntent().getStringExtra("frag_id"));
		// The new liker goes to the front of the list.
		assertEquals("热心人", ((TextView) guys.getChildAt(0).findViewById(R.id.tv_uname)).getText().toString());
		guys.getChildAt(0).findViewById(R.id.ll_whole).performClick();
		assertEquals(Login.userid, started(frag, GuyActivity.class).getStringExtra("userid"));
		guys.getChildAt(1).findViewById(R.id.ll_whole).performClick();
		// The hidden liker, now second, opens nothing and only toasts.
		assertEquals("不要打扰他，去别地儿看看吧~", ShadowToast.getTextOfLatestToast());
		frag.findViewById(R.id.ibtn_like).performClick();
		// A second like by the same user is refused, and the count stays at 2.
		TestSupport.waitFor(() -> "共鸣失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2共鸣数", text(frag, R.id.tv_likecount));

		frag.findViewById(R.id.rl_guy).performClick();
		assertEquals(author, started(frag, GuyActivity.class).getStringExtra("userid"));
		frag.findViewById(R.id.ll_report).performClick();
		assertEquals(frag.frag_id, started(frag, ReportActivity.class).getStringExtra("frag_id"));
		((LinearLayout) frag.findViewById(R.id.ll_images)).getChildAt(1).performClick();
		Intent pager = started(frag, ImagePagerActivity.class);
		// Tapping the second picture opens the pager at index 1.
		assertEquals(1, pager.getIntExtra("image_index", -1));
		final ArrayList<String> files = pager.getStringArrayListExtra("image_urls");
		assertEquals(2, files.size());
		TestSupport.waitFor(() -> new File(files.get(0).substring(7)).exists() && new File(files.get(1).substring(7)).exists());
		LemmaActivityTest.share(frag, 0);
	}

	@Test
	public void ownMemoryCannotBeLikedAndPlacesWithoutCoordinatesOrHiddenAuthorsShowNoMapOrName() throws Exception {
		TestSupport.loginNewUser("闭门人");
		// "shut" with flags "0" and "0" closes this author to visitors, as the toast on rl_guy
		// below shows.
		User.setUserInfo(Login.userid, "shut", "", "0", "0");
		long n = System.nanoTime() % 100000;
		// "人民广场" has no tab-separated coordinates, so the name shows but the map is hidden.
		Frag.createFragWithLemma("鸽子" + n, "足迹", Login.token, TestSupport.uploadPicture(Color.RED), "喂鸽子", "人民广场", "1", "1");
		// An empty place and a last flag of "0" give an anonymous memory.
		Frag.createFragWithLemma("无名" + n, "足迹", Login.token, TestSupport.uploadPicture(Color.RED), "不署名", "", "1", "0");
		FragActivity frag = Robolectric.buildActivity(FragActivity.class, LemmaActivityTest.openDetail("鸽子" + n)).setup().get();
		// The author cannot like their own memory: the button is hidden.
		assertEquals(View.INVISIBLE, frag.findViewById(R.id.rl_likebtn).getVisibility());
		assertEquals("人民广场", text(frag, R.id.tv_pos));
		assertEquals(View.GONE, frag.findViewById(R.id.mv_map).getVisibility());
		frag.findViewById(R.id.rl_guy).performClick();
		assertEquals("不要打扰他，去别地儿看看吧~", ShadowToast.getTextOfLatestToast());

		frag = Robolectric.buildActivity(FragActivity.class, LemmaActivityTest.openDetail("无名" + n)).setup().get();
		assertEquals("匿名用户", text(frag, R.id.tv_username));
		assertEquals(View.GONE, frag.findViewById(R.id.ll_posname).getVisibility());
		assertEquals(View.GONE, frag.findViewById(R.id.mv_map).getVisibility());
		frag.findViewById(R.id.rl_guy).performClick();
		// An anonymous author's row starts no screen.
		assertNull(shadowOf(frag).getNextStartedActivity());
	}
}
