/*
 * Exercises `MainActivity`'s three-tab home screen against the local test server while logged out.
 * It checks the tab titles, the pager's pages, two-way sync between tab and pager, and the
 * back-press confirmation. It also checks that the square page's background thread ends with the
 * activity. The largest test fills the server with one run's lemmas and checks the square grid:
 * its ordering, where class cards are slotted, clicks on tiles and cards, paging by pull, and
 * refresh with the server gone. `launch` is the common start: it waits until the pager and the
 * first page are built, because they are not ready as soon as `setup` returns.
 */
package com.valvovo.memory.aty.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.ClassActivity;
import com.valvovo.memory.aty.LemmaActivity;
import com.valvovo.memory.aty.LemmaActivityTest;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.view.ViewClassInMemsqr;
import com.valvovo.memory.view.ViewHotLemmaInMemsqr;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.MemoryServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
		// `ENV.MAINATY` is static, so it is cleared here to keep it from carrying over into the
		// next test.
		ENV.MAINATY = null;
	}

	static MainActivity launch() {
		TestSupport.startServer();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The adapter and the first fragment's view appear only after `setup` returns, so tests
		// touch them only after this wait.
		TestSupport.waitFor(() -> main.mViewPager.getAdapter() != null && main.myFragment[0].getView() != null);
		return main;
	}

	@Test
	public void startsWithThreeTabsWhosePagesFollowAndBackAsksFirst() {
		MainActivity main = launch();
		assertEquals("欢迎使用~", ShadowToast.getTextOfLatestToast());
		ActionBar bar = main.getActionBar();
		String[] names = { "记忆广场", "一起回忆", "我的记忆" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tv_tabname)).getText());
		ViewPager pager = main.mViewPager;
		assertEquals(3, pager.getAdapter().getCount());
		// Logged out, only page 0 is the square; pages 1 and 2 are both login prompts.
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof MainMemsqrFrag);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MainNotloginFrag);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof MainNotloginFrag);

		// Selecting a tab moves the pager, and paging moves the selected tab back, so both
		// directions are checked.
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, bar.getSelectedNavigationIndex());

		// Back never closes straight away: the negative button keeps the activity alive, and only
		// the positive one finishes it.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(main::isFinishing);
	}

	@Test
	public void galleryThreadEndsWithTheSquaresView() {
		TestSupport.startServer();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> c.get().mViewPager.getAdapter() != null && c.get().myFragment[0].getView() != null);
		// `workthread` must be running while the square is shown.
		Thread gallery = ((MainMemsqrFrag) c.get().myFragment[0]).workthread;
		assertTrue(gallery.isAlive());
		// After the full pause, stop, destroy sequence the thread has to end on its own within the
		// wait.
		c.pause().stop().destroy();
		TestSupport.waitFor(() -> !gallery.isAlive());
	}

	/** Class cards stand before the lemmas at slots 4 and 7 of every 8; returns the lemma count. */
	static int checkSlots(GridLayout grid) {
		// `k` counts the lemma tiles seen so far, and `card` records whether the previous child
		// was a class card. For example, tiles 0 to 3 bring `k` to 4, so a card is due; tiles 4 to
		// 6 bring it to 7, so the next card is due. One page of 8 lemmas is therefore 10 children.
		int k = 0;
		boolean card = false;
		for (int i = 0; i < grid.getChildCount(); i++) {
			boolean now = grid.getChildAt(i) instanceof ViewClassInMemsqr;
			// A card is expected exactly when the previous child was not a card and `k % 8` is 4
			// or 7. This also forbids two cards in a row.
			assertEquals(!card && (k % 8 == 4 || k % 8 == 7), now);
			if (!now) k++;
			card = now;
		}
		return k;
	}

	@Test
	public void squareShowsHotLemmasAndAGridPagedByItsLemmaCount() throws Exception {
		TestSupport.loginNewUser("广场");
		// The `nanoTime` suffix keeps this run's lemma names apart from lemmas left on the server
		// by earlier runs.
		String tag = "广场词" + System.nanoTime() % 100000 + "号";
		for (int i = 1; i <= 9; i++)
			TestSupport.createMemory(tag + i, "心情", "心情" + i, "");
		TestSupport.createMemory(tag + 9, "心情", "又一条", "");
		TestSupport.logout();
		MainActivity main = launch();
		View page = main.myFragment[0].getView();
		final GridLayout grid = (GridLayout) page.findViewById(R.id.gl_whole);
		final Gallery hot = (Gallery) page.findViewById(R.id.gallery1);
		final View nomore = page.findViewById(R.id.ll_nomore);
		LinearLayout dots = (LinearLayout) page.findViewById(R.id.ll_pot);
		// The first page is 10 children, that is 8 lemmas plus 2 cards. The hot gallery is loaded
		// separately, so both are awaited.
		TestSupport.waitFor(() -> grid.getChildCount() == 10 && hot.getAdapter() != null);
		assertEquals(8, checkSlots(grid));
		assertEquals(tag + 9, ((ViewLemmaInMemsqr) grid.getChildAt(0)).lemma_name);
		assertEquals(View.GONE, nomore.getVisibility());

		// There is one dot per gallery item, and the dot under the selected item is drawn with
		// `feature_point_cur`.
		assertEquals(hot.getCount(), dots.getChildCount());
		assertEquals(R.drawable.feature_point_cur, shadowOf(dots.getChildAt(hot.getSelectedItemPosition()).getBackground()).getCreatedFromResId());
		ViewHotLemmaInMemsqr mine = null;
		// The gallery view for `tag9` is found by name and clicked. The next started activity must
		// carry that view's `lemma_id`.
		for (int i = 0; i < hot.getCount(); i++) {
			ViewHotLemmaInMemsqr v = (ViewHotLemmaInMemsqr) hot.getAdapter().getView(i, null, hot);
			if (v.lemma_name.equals(tag + 9)) {
				mine = v;
				hot.performItemClick(v, i, i);
			}
		}
		assertEquals("2记忆碎片", ((TextView) mine.findViewById(R.id.tv_fragnum)).getText().toString());
		assertEquals(mine.lemma_id, shadowOf(main).getNextStartedActivity().getStringExtra("lemma_id"));

		ViewLemmaInMemsqr tile = (ViewLemmaInMemsqr) grid.getChildAt(0);
		tile.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(LemmaActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(tile.lemma_id, open.getStringExtra("lemma_id"));
		// By the slot rule, child 4 is the first class card, and clicking it opens `ClassActivity`
		// for its class.
		grid.getChildAt(4).performClick();
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(ClassActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(((ViewClassInMemsqr) grid.getChildAt(4)).class_name, open.getStringExtra("class_name"));

		PullToRefreshScrollView sv = (PullToRefreshScrollView) page.findViewById(R.id.sv_mainsqr);
		LemmaActivityTest.pull(sv, true);
		// The eight newest lemmas, `tag9` down to `tag2`, fill the first page, so the older page
		// starts with `tag1` at child 10.
		TestSupport.waitFor(() -> grid.getChildCount() > 10 || nomore.getVisibility() == View.VISIBLE);
		assertEquals(tag + 1, ((ViewLemmaInMemsqr) grid.getChildAt(10)).lemma_name);
		LemmaActivityTest.pullToEnd(sv, grid, nomore, "没有更多内容~");
		// The card slots must still hold after several pages have been appended.
		checkSlots(grid);
		// Pulling down reloads just one page and hides the no-more footer.
		LemmaActivityTest.pull(sv, false);
		TestSupport.waitFor(() -> grid.getChildCount() == 10);
		assertEquals(View.GONE, nomore.getVisibility());
		// With the cached JSON deleted and the server stopped, a refresh cannot get data from
		// anywhere. The grid must keep its 10 children and leave the footer hidden.
		for (File f : new File(Environment.getExternalStorageDirectory(), API.APP_HOMEDIR + "/cache/json").listFiles()) f.delete();
		MemoryServer.stop();
		LemmaActivityTest.pull(sv, false);
		Thread.sleep(500);
		TestSupport.waitFor(() -> true);
		assertEquals(10, grid.getChildCount());
		assertEquals(View.GONE, nomore.getVisibility());

		// While logged out, the add button switches to tab 1, the login prompt, rather than
		// starting an activity.
		page.findViewById(R.id.ibtn_add).performClick();
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
		TestSupport.loginNewUser("加号");
		page.findViewById(R.id.ibtn_add).performClick();
		// Once a user is logged in, the same button opens `ChooseclassActivity`.
		assertEquals(ChooseclassActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
