/*
 * Checks the category screen against nine fresh lemmas in one category: the first page of the
 * grid, the hot-lemma gallery and its row of dots, paging by pull-up until the end marker shows,
 * and a pull-down that brings the grid back to one page.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.view.ViewHotLemmaInMemsqr;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
	}

	@Test
	public void categoryPageShowsItsHotLemmasAndItsGridPagedByEight() {
		TestSupport.loginNewUser("分类");
		// A per-run suffix keeps these names apart from lemmas of earlier runs on the same server.
		String tag = "分类词" + System.nanoTime() % 100000 + "号";
		for (int i = 1; i <= 9; i++)
			TestSupport.createMemory(tag + i, "事件", "事件" + i, "");
		ClassActivity cls = Robolectric.buildActivity(ClassActivity.class, new Intent().putExtra("class_name", "事件")).setup().get();
		final GridLayout grid = (GridLayout) cls.findViewById(R.id.gl_whole);
		final Gallery hot = (Gallery) cls.findViewById(R.id.gallery1);
		final View nomore = cls.findViewById(R.id.ll_nomore);
		// The grid and the gallery load separately, so the wait covers both.
		TestSupport.waitFor(() -> grid.getChildCount() == 8 && hot.getAdapter() != null);
		// Newest first: the lemma created last heads the grid.
		assertEquals(tag + 9, ((ViewLemmaInMemsqr) grid.getChildAt(0)).lemma_name);
		assertEquals(View.GONE, nomore.getVisibility());
		// One dot in ll_pot for each gallery item.
		assertEquals(hot.getCount(), ((LinearLayout) cls.findViewById(R.id.ll_pot)).getChildCount());
		int mine = 0;
		for (int i = 0; i < hot.getCount(); i++) {
			ViewHotLemmaInMemsqr v = (ViewHotLemmaInMemsqr) hot.getAdapter().getView(i, null, hot);
			assertEquals("事件", v.class_name);
			if (v.lemma_name.startsWith(tag)) mine++;
		}
		// All nine lemmas appear in the hot list, each with this category.
		assertEquals(9, mine);

		PullToRefreshScrollView sv = (PullToRefreshScrollView) cls.findViewById(R.id.sv_mainsqr);
		LemmaActivityTest.pull(sv, true);
		TestSupport.waitFor(() -> grid.getChildCount() > 8);
		// The second page starts at index 8 with the oldest of the nine.
		assertEquals(tag + 1, ((ViewLemmaInMemsqr) grid.getChildAt(8)).lemma_name);
		LemmaActivityTest.pullToEnd(sv, grid, nomore, "没有更多内容~");
		// A pull down reloads from scratch: the grid drops back to one page and the end marker
		// hides again.
		LemmaActivityTest.pull(sv, false);
		TestSupport.waitFor(() -> grid.getChildCount() == 8);
		assertEquals(View.GONE, nomore.getVisibility());
	}
}
