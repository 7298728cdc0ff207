/*
 * Tests the lemma page and provides helpers the other screen tests reuse: pulling a
 * pull-to-refresh list, paging it to its end, building the intent a square tile gives, opening a
 * memory's detail through the lemma page, and sharing from the action bar. The first test checks
 * the header pictures, cards paged by four, similar lemmas and a like flowing back to its card;
 * the second checks the add button with and without a login.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;


import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.create.ChoosepicActivity;
import com.valvovo.memory.aty.main.MainActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.view.ViewFragmentInLemma;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LemmaActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
		// ENV.MAINATY is static, so it is cleared with the login state and nothing from this test
		// reaches the next.
		ENV.MAINATY = null;
	}

	/** Stops a running scroll with a touch, then drags down from the top or up from the bottom. */
	public static void pull(PullToRefreshBase<ScrollView> v, boolean up) {
		// Scrolls the inner view to its top, or far past its bottom (1 << 20 px) so it clamps to
		// the end, since the refresh starts from the edge the drag leaves.
		v.getRefreshableView().scrollTo(0, up ? 1 << 20 : 0);
		int from = up ? 300 : 50, to = up ? 50 : 300;
		// The first DOWN and CANCEL stop any fling; the second DOWN, the MOVE of 250 px and the UP
		// make the drag, from y 300 up to 50 or from 50 down to 300.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, from }, { MotionEvent.ACTION_CANCEL, from },
				{ MotionEvent.ACTION_DOWN, from }, { MotionEvent.ACTION_MOVE, to }, { MotionEvent.ACTION_UP, to } })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
	}

	/** Pulls up until the "no more" row shows, then once more: that pull only toasts. */
	public static void pullToEnd(PullToRefreshBase<ScrollView> v, final ViewGroup list, final View nomore, String toast) {
		// Every pull must add children or show the marker; otherwise waitFor fails after 30 s
		// instead of looping forever.
		while (nomore.getVisibility() != View.VISIBLE) {
			final int before = list.getChildCount();
			pull(v, true);
			TestSupport.waitFor(() -> list.getChildCount() > before || nomore.getVisibility() == View.VISIBLE);
		}
		int all = list.getChildCount();
		pull(v, true);
		// Checked at once: the toast comes without waiting on background work.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(all, list.getChildCount());
	}

	/** The intent a square tile of the lemma named name gives. */
	public static Intent lemmaIntent(String name) throws Exception {
		// Takes the first search hit, which is why the tests give their lemmas per-run unique
		// names.
		JSONObject l = HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_SEARCHLEMMA + "?lemma=" + name).getJSONObject(0);
		// These extras are what LemmaActivity reads for its header and passes on from its add
		// button, as the tests below check.
		return new Intent(RuntimeEnvironment.getApplication(), LemmaActivity.class).putExtra("lemma_id", l.getString("lemma_id"))
				.putExtra("lemmaname", name).putExtra("class_name", l.getJSONObject("category").getString("category_name"))
				.putExtra("lemma_img", l.getString("image"));
	}

	/** Opens the lemma's page and taps its newest memory card: the detail intent that starts. */
	public static Intent openDetail(String name) throws Exception {
		final LemmaActivity lemma = Robolectric.buildActivity(LemmaActivity.class, lemmaIntent(name)).setup().get();
		final LinearLayout cards = (LinearLayout) lemma.findViewById(R.id.ll_whole);
		// Cards arrive in the background; child 0 is the newest memory.
		TestSupport.waitFor(() -> cards.getChildCount() > 0);
		cards.getChildAt(0).performClick();
		// The detail screen starts only after background work, hence the wait.
		TestSupport.waitFor(() -> shadowOf(lemma).peekNextStartedActivity() != null);
		// peek leaves the intent in place; get then takes it.
		return shadowOf(lemma).getNextStartedActivity();
	}

	/** Shares from the screen's action bar with WeChat installed: item of the dialog it shows. */
	public static void share(Activity screen, int item) {
		// Registering a PackageInfo under this package name makes the package manager report the
		// sharing app as installed.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(screen.getPackageManager()).installPackage(wechat);
		shadowOf(screen).clickMenuItem(R.id.action_share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Done once the sharing library has logged anything under the tag "WXAPI".
		TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("WXAPI").isEmpty());
	}

	@Test
	public void pageShowsHeaderCardsAndSimilarAndALikeInTheDetailBumpsItsCard() throws Exception {
		TestSupport.loginNewUser("词条作者");
		long n = System.nanoTime() % 100000;
		String tag = "炸酱面" + n;
		// Five memories on one lemma: one more than the page of four, so a second page exists.
		for (int i = 1; i <= 5; i++)
			TestSupport.createMemory(tag, "美食", "第" + i + "碗", "");
		// A second lemma in the same category, to show up among the similar lemmas.
		TestSupport.createMemory("卤煮" + n, "美食", "另一碗", "");
		// Another user reads, so the later like is not on their own memory, which could not be
		// liked.
		TestSupport.loginNewUser("词条读者");
		final LemmaActivity lemma = Robolectric.buildActivity(LemmaActivity.class, lemmaIntent(tag)).setup().get();
		final ImageView head = (ImageView) lemma.findViewById(R.id.iv_head), back = (ImageView) lemma.findViewById(R.id.iv_headback);
		final LinearLayout cards = (LinearLayout) lemma.findViewById(R.id.ll_whole), similar = (LinearLayout) lemma.findViewById(R.id.ll_similar);
		View nomore = lemma.findViewById(R.id.ll_nomore);
		// The first four cards, the similar row and the header background load separately, so all
		// three are awaited.
		TestSupport.waitFor(() -> cards.getChildCount() == 4 && similar.getChildCount() > 0 && back.getDrawable() != null);
		// The head shows the uploaded 40 px wide picture, and the background is a separate bitmap.
		assertEquals(40, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		assertNotSame(((BitmapDrawable) head.getDrawable()).getBitmap(), ((BitmapDrawable) back.getDrawable()).getBitmap());
		assertEquals("第5碗", ((ViewFragmentInLemma) cards.getChildAt(0)).tv_fragcontent.getText().toString());
		assertEquals(View.GONE, nomore.getVisibility());

		PullToRefreshBase<ScrollView> ptr = (PullToRefreshBase<ScrollView>) lemma.findViewById(R.id.ptr_whole);
		pullToEnd(ptr, cards, nomore, "没有更多碎片~");
		// One more page brings all five, with the oldest, 第1碗, last.
		assertEquals(5, cards.getChildCount());
		assertEquals("第1碗", ((ViewFragmentInLemma) cards.getChildAt(4)).tv_fragcontent.getText().toString());

		ViewLemmaInMemsqr other = null;
		for (int i = 0; i < similar.getChildCount(); i++) {
			ViewLemmaInMemsqr s = (ViewLemmaInMemsqr) similar.getChildAt(i);
			// The similar row never lists the lemma itself.
			assertNotEquals(tag, s.lemma_name);
			if (s.lemma_name.equals("卤煮" + n)) other = s;
		}
		other.performClick();
		Intent open = shadowOf(lemma).getNextStartedActivity();
		assertEquals(LemmaActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(other.lemma_id, open.getStringExtra("lemma_id"));

		// Card 1 is the second newest memory, 第4碗.
		ViewFragmentInLemma card = (ViewFragmentInLemma) cards.getChildAt(1);
		card.performClick();
		TestSupport.waitFor(() -> shadowOf(lemma).peekNextStartedActivity() != null);
		Intent detail = shadowOf(lemma).getNextStartedActivity();
		assertEquals(FragActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("第4碗", detail.getStringExtra("frag_conntent"));
		final FragActivity frag = Robolectric.buildActivity(FragActivity.class, detail).setup().get();
		frag.findViewById(R.id.ibtn_like).performClick();
		TestSupport.waitFor(() -> shadowOf(frag).getResultCode() == 1);
		// Hands FragActivity's result to the lemma page, which updates only the card with that
		// frag_id: card 1 shows one like and card 0 still none.
		shadowOf(lemma).receiveResult(detail, 1, shadowOf(frag).getResultIntent());
		assertEquals("1共鸣", card.tv_fraglikecount.getText().toString());
		assertEquals("0共鸣", ((ViewFragmentInLemma) cards.getChildAt(0)).tv_fraglikecount.getText().toString());
		// Item 1 of the share dialog.
		share(lemma, 1);
	}

	@Test
	public void addOpensThePictureChooserWhenLoggedInElseClosesAndMainSwitchesTab() throws Exception {
		TestSupport.loginNewUser("添加者");
		String tag = "风筝" + System.nanoTime() % 100000;
		TestSupport.createMemory(tag, "事物", "放风筝", "");
		Intent in = lemmaIntent(tag);
		// Logged in, the add button opens the picture chooser with the lemma's id, name and class.
		LemmaActivity lemma = Robolectric.buildActivity(LemmaActivity.class, in).setup().get();
		lemma.findViewById(R.id.btn_addfrag).performClick();
		Intent pic = shadowOf(lemma).getNextStartedActivity();
		assertEquals(ChoosepicActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals(in.getStringExtra("lemma_id"), pic.getStringExtra("lemma_id"));
		assertEquals(tag, pic.getStringExtra("lemmaname"));
		assertEquals("事物", pic.getStringExtra("class_name"));

		TestSupport.logout();
		// Created first so there is a main screen whose tab the logged-out add can switch.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		lemma = Robolectric.buildActivity(LemmaActivity.class, in).setup().get();
		lemma.findViewById(R.id.btn_addfrag).performClick();
		// Logged out, add toasts, closes the lemma page and selects tab index 1 of the main
		// screen.
		assertEquals("请登录使用！", ShadowToast.getTextOfLatestToast());
		assertTrue(lemma.isFinishing());
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
	}
}
