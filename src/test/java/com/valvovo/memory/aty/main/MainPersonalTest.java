/*
 * Tests the logged-in `MainActivity`'s feed page (tab 1) and personal page (tab 2), together with
 * `ConfigActivity`, using users and memories created on the test server. `launch` writes the
 * current user's login to the cache and starts the app so that it restores that login. It waits
 * until both logged-in pages have views. `tabDot`, `text` and `row` read the red-dot badges, text
 * fields and list rows that the assertions compare. `PictureStore` answers the avatar picker's
 * media query. `workers` counts the background message threads that belong to one activity. The
 * red-dot tests drive those threads through lifecycle restarts and direct `setRed` calls.
 */
package com.valvovo.memory.aty.main;

import static com.valvovo.memory.TestSupport.*;
import static com.valvovo.memory.aty.PersonalTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.AboutActivity;
import com.valvovo.memory.aty.ConfigActivity;
import com.valvovo.memory.aty.FragActivity;
import com.valvovo.memory.aty.GuyActivity;
import com.valvovo.memory.aty.LemmaActivityTest;
import com.valvovo.memory.aty.MsgActivity;
import com.valvovo.memory.aty.MymemInClassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Msg;
import com.valvovo.memory.view.ViewClassInUser;
import com.valvovo.memory.view.ViewFragmentOurmem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainPersonalTest {

	@After
	public void tearDown() {
		logout();
	}

	/** The device's picture store: one picture, at path. */
	public static class PictureStore extends ContentProvider {
		/**
		 * `path` is static so the test can set it before the provider is registered and queried.
		 */
		static String path;

		/**
		 * Returning true reports that the provider loaded; the write operations below change
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The app started again with the logged-in user's cached login, its pages built. */
	static ActivityController<MainActivity> launch() {
		// The cache write must come before the activity is built, because the login is restored
		// during `create`.
		Login.UpdateLoginCache(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Fragment[] pages = c.get().myFragment;
		// Page 2 only gets a fragment once the login is restored, so it is checked for null before
		// its view is checked.
		waitFor(() -> pages[2] != null && pages[2].getView() != null && pages[1].getView() != null);
		return c;
	}

	static View tabDot(MainActivity m, int tab) {
		// This is the red-dot layout in the tab's custom view; its `tv_count` child holds the
		// number.
		return m.getActionBar().getTabAt(tab).getCustomView().findViewById(R.id.ll_redpot);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static View row(Activity a, int list, int i) {
		// The list row is read as a child of the view group, so only rows that exist as child
		// views can be reached.
		return ((ViewGroup) a.findViewById(list)).getChildAt(i);
	}

	@Test
	public void myMemoriesShowAvatarCountLargestTileFirstMarkersAndButtons() {
		loginNewUser("我的h7");
		Login.head = API.API_BASE_IMG + "/file/" + uploadPicture(Color.RED);
		createMemory("面馆h7", "美食", "好吃", POS);
		createMemory("早点h7", "美食", "香", "");
		createMemory("长江h7", "足迹", "江", "");
		MainActivity m = launch().get();
		View v = m.myFragment[2].getView();
		ViewGroup tiles = (ViewGroup) v.findViewById(R.id.gl_class);
		// 美食 has two memories and 足迹 one, so two tiles are expected. The wait also covers the
		// avatar, which is loaded asynchronously.
		waitFor(() -> tiles.getChildCount() == 2 && shown(v.findViewById(R.id.iv_head)) == 40);
		assertTrue(v.findViewById(R.id.ll_colordance).getBackground() instanceof BitmapDrawable);
		assertEquals("我的h7", text(v, R.id.tv_name));
		// The count covers all three memories across both categories.
		assertEquals("3个记忆碎片", text(v, R.id.tv_fragct));
		// The category with more memories comes first, so child 1 is 足迹 and opens its own list.
		assertEquals("美食", ((ViewClassInUser) tiles.getChildAt(0)).class_name);
		tiles.getChildAt(1).performClick();
		Intent list = shadowOf(m).getNextStartedActivity();
		assertEquals(MymemInClassActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("足迹", list.getStringExtra("class_name"));

		((RadioButton) v.findViewById(R.id.rb_map)).setChecked(true);
		assertEquals(View.GONE, v.findViewById(R.id.ll_frag).getVisibility());
		View map = v.findViewById(R.id.map);
		waitFor(() -> tapMap(m, map));
		Intent marker = shadowOf(m).getNextStartedActivity();
		assertEquals("美食", marker.getStringExtra("class_name"));
		assertEquals("面馆h7", marker.getStringExtra("lemma_name"));

		v.findViewById(R.id.btn_config).performClick();
		assertEquals(ConfigActivity.class.getName(), started(m));
		v.findViewById(R.id.btn_msg).performClick();
		assertEquals(MsgActivity.class.getName(), started(m));
	}

	@Test
	public void aListOpenedFromAMarkerSharesWithItsCategoryPicture() {
		loginNewUser("标记h7");
		createMemory("码头h7", "足迹", "船", POS);
		MainActivity m = launch().get();
		View v = m.myFragment[2].getView();
		((RadioButton) v.findViewById(R.id.rb_map)).setChecked(true);
		View map = v.findViewById(R.id.map);
		waitFor(() -> tapMap(m, map));
		MymemInClassActivity list = Robolectric.buildActivity(MymemInClassActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.ll_main)).getChildCount() == 1);
		LemmaActivityTest.share(list, 0);
		// The shared text names the owner and the category as "标记h7的足迹". It is found in the log
		// under the `WXAPI` tag.
		assertTrue(ShadowLog.getLogsForTag("WXAPI").get(0).msg.contains("标记h7的足迹"));
	}

	@Test
	public void tilesTakeSizeAndSpanByRank() {
		loginNewUser("六类h7");
		// There are six categories with one memory each, so the tiles are ranked in creation
		// order.
		for (String c : new String[] { "足迹", "美食", "人物", "心情", "事物", "事件" }) createMemory("类h7" + c, c, c, "");
		MainActivity m = launch().get();
		ViewGroup tiles = (ViewGroup) m.myFragment[2].getView().findViewById(R.id.gl_class);
		waitFor(() -> tiles.getChildCount() == 6);
		// on the 320 px wide screen: width, height, then the cell once laid out: column, columns, row, rows
		int[][] want = { { 145, 119, 0, 2, 0, 2 }, { 145, 55, 2, 2, 0, 1 }, { 145, 55, 0, 2, 2, 1 },
				{ 68, 55, 2, 1, 1, 1 }, { 68, 55, 3, 1, 1, 1 }, { 68, 55, 2, 1, 2, 1 } };
		for (int i = 0; i < 6; i++) {
			ViewGroup tile = (ViewGroup) tiles.getChildAt(i);
			ViewGroup.LayoutParams size = tile.getChildAt(0).getLayoutParams();
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams) tile.getLayoutParams();
			int[] w = want[i];
			assertEquals(w[0], size.width);
			assertEquals(w[1], size.height);
			assertEquals(GridLayout.spec(w[2], w[3]), lp.columnSpec);
			assertEquals(GridLayout.spec(w[4], w[5]), lp.rowSpec);
		}
	}

	@Test
	public void settingsChangeAvatarAndNameOpenAboutClearCacheAndLogOut() throws Exception {
		String phone = loginNewUser("设置h7");
		// The seeded random pixels give a reproducible 100×100 noise PNG to use as the starting
		// avatar.
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(7);
		for (int i = 0; i < 10000; i++) img.setRGB(i % 100, i / 100, r.nextInt());
		File pic = File.createTempFile("head", ".png");
		ImageIO.write(img, "png", pic);
		String old = Login.head = API.API_BASE_IMG + "/file/" + Img.doFileUpload(pic.getPath());
		ActivityController<MainActivity> mc = launch();
		MainActivity m = mc.get();
		View mine = m.myFragment[2].getView();
		waitFor(() -> shown(mine.findViewById(R.id.iv_head)) == 100);
		mine.findViewById(R.id.btn_config).performClick();
		// `ConfigActivity` comes to the front, so the main activity is paused as it would be on a
		// device.
		mc.pause();
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();

		PictureStore.path = pic.getPath();
		Robolectric.setupContentProvider(PictureStore.class, "media");
		shadowOf((ListView) c.findViewById(R.id.lv_01)).performItemClick(0);
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		waitToast("上传头像失败！");
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitToast("修改头像成功！");
		waitFor(() -> shown(row(c, R.id.lv_01, 0).findViewById(R.id.iv_head)) == 100);
		String head = Login.head;
		// A successful change stores a new avatar URL.
		assertNotEquals(old, head);

		shadowOf((ListView) c.findViewById(R.id.lv_01)).performItemClick(1);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("新名h7");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("修改昵称成功！");
		// Logging in again fetches the profile from the server, which shows that both the avatar
		// and the new name were saved there.
		assertTrue(Login.Login(phone, "pass1"));
		assertEquals(head, Login.head);
		assertEquals("新名h7", Login.name);

		shadowOf((ListView) c.findViewById(R.id.lv_03)).performItemClick(0);
		assertEquals(AboutActivity.class.getName(), started(c));
		// Images have been loaded by this point, so the cache size is non-zero before it is
		// cleared and reads 0.00MB afterwards.
		assertNotEquals("清除图片缓存(0.00MB)", text(row(c, R.id.lv_04, 0), R.id.tv_configname));
		shadowOf((ListView) c.findViewById(R.id.lv_04)).performItemClick(0);
		waitToast("清除缓存成功！");
		waitFor(() -> text(row(c, R.id.lv_04, 0), R.id.tv_configname).equals("清除图片缓存(0.00MB)"));

		// Logging out finishes `ConfigActivity`, clears the login flag and empties the cached
		// login. The main activity shows the prompt again once it resumes.
		shadowOf((ListView) c.findViewById(R.id.lv_05)).performItemClick(0);
		assertTrue(c.isFinishing());
		assertFalse(Login.iflogin);
		assertTrue(c.getSharedPreferences("last_login_info", 0).getAll().isEmpty());
		mc.resume();
		waitFor(() -> m.findViewById(R.id.btn_main_login2use) != null);
	}

	@Test
	public void feedPagesByEightPullsOlderReloadsLikesOnceOpensPublicAuthorAndDropsLemma() throws Exception {
		loginNewUser("作者h7");
		String author = Login.userid;
		createMemory("老街h7", "足迹", "最早", "");
		// Waiting over a second gives the later memories a later time than "最早", which is then the
		// oldest.
		Thread.sleep(1100);
		for (int i = 0; i < 8; i++) createMemory("老街h7", "足迹", "第" + i, "");
		loginNewUser("读者h7");
		createMemory("老街h7", "足迹", "我也去过", "");
		MainActivity m = launch().get();
		View f = m.myFragment[1].getView();
		ViewGroup cards = (ViewGroup) f.findViewById(R.id.gl_whole);
		// The feed shows the author's memories but not the reader's own, so 9 are available and
		// the first page shows 8 of them.
		waitFor(() -> cards.getChildCount() == 8);
		assertEquals(View.GONE, f.findViewById(R.id.ll_nomore).getVisibility());
		PullToRefreshScrollView sv = (PullToRefreshScrollView) f.findViewById(R.id.sv_ourmem);
		sv.getRefreshableView().fullScroll(ScrollView.FOCUS_DOWN);
		// Dragging upward at the bottom loads older items. That adds only "最早", after which the
		// no-more footer appears.
		drag(sv, 300, 20);
		waitFor(() -> cards.getChildCount() == 9);
		assertEquals("最早", ((ViewFragmentOurmem) cards.getChildAt(8)).frag_conntent);
		assertEquals(View.VISIBLE, f.findViewById(R.id.ll_nomore).getVisibility());
		sv.getRefreshableView().scrollTo(0, 0);
		// Dragging down from the top reloads the first page of 8.
		drag(sv, 20, 300);
		waitFor(() -> cards.getChildCount() == 8);

		ViewFragmentOurmem card = (ViewFragmentOurmem) cards.getChildAt(0);
		card.findViewById(R.id.iv_fragimg).performClick();
		Intent detail = shadowOf(m).getNextStartedActivity();
		FragActivity fa = Robolectric.buildActivity(FragActivity.class, detail).setup().get();
		fa.findViewById(R.id.ibtn_like).performClick();
		// The like is reported by result code 1 and a result intent. Passing these back to the
		// main activity updates the card's like count.
		waitFor(() -> shadowOf(fa).getResultCode() == 1);
		shadowOf(m).receiveResult(detail, 1, shadowOf(fa).getResultIntent());
		assertEquals("1个共鸣", card.tv_fraglikecount.getText().toString());

		card.findViewById(R.id.iv_userhead).performClick();
		Intent guy = shadowOf(m).getNextStartedActivity();
		assertEquals(GuyActivity.class.getName(), guy.getComponent().getClassName());
		assertEquals(author, guy.getStringExtra("userid"));
		// Closing a card unsubscribes the reader from its lemma, so that card goes at once, and
		// the next refresh leaves none.
		card.findViewById(R.id.ibtn_close).performClick();
		waitToast("取消订阅成功！");
		assertEquals(7, cards.getChildCount());
		drag(sv, 20, 300);
		waitFor(() -> cards.getChildCount() == 0);
	}

	@Test
	public void backInFrontWorkerShowsUnreadAndNewFeedDotsAndOpeningFeedClearsIt() throws Exception {
		loginNewUser("朋友h7");
		String friend = Login.token;
		createMemory("同窗h7", "人物", "旧照", "");
		loginNewUser("红点h7");
		createMemory("同窗h7", "人物", "我的", "");
		ActivityController<MainActivity> mc = launch();
		MainActivity m = mc.get();
		ViewGroup cards = (ViewGroup) m.myFragment[1].getView().findViewById(R.id.gl_whole);
		waitFor(() -> cards.getChildCount() == 1);
		// The wait puts the messages and new fragments after what the feed has already shown.
		Thread.sleep(1100);
		for (int i = 0; i < 3; i++) Msg.SendMsg(friend, Login.userid, "你好" + i);
		for (int i = 0; i < 10; i++) Frag.createFragWithLemma("同窗h7", "人物", friend, "", "新" + i, "", "1", "1");

		// The full stop and restart cycle makes the main activity check again and show unread
		// messages and new feed items.
		mc.pause().stop().restart().start().resume();
		waitFor(() -> tabDot(m, 2).getVisibility() == View.VISIBLE);
		assertEquals("3", text(tabDot(m, 2), R.id.tv_count));
		assertEquals("3", text(m.myFragment[2].getView(), R.id.tv_msgct));
		assertEquals(View.VISIBLE, tabDot(m, 1).getVisibility());
		// The ten new fragments are more than nine, so the feed badge shows "..".
		assertEquals("..", text(tabDot(m, 1), R.id.tv_count));
		m.getActionBar().selectTab(m.getActionBar().getTabAt(1));
		// Selecting the feed tab hides its dot and loads the new first page of 8.
		assertEquals(View.INVISIBLE, tabDot(m, 1).getVisibility());
		waitFor(() -> cards.getChildCount() == 8);
		mc.pause().stop();
	}

	/** How many of m's message workers are alive. */
	static int workers(MainActivity m) {
		// Each live thread is checked by class name, and then by the enclosing instance that Java
		// keeps in `this$0` for an inner class. Only threads whose enclosing instance is `m` are
		// counted.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.isAlive() || !t.getClass().getName().endsWith("MainActivity$WorkThread")) continue;
			try {
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				if (outer.get(t) == m) n++;
			} catch (ReflectiveOperationException e) {
				// A reflection failure fails the test, so the count is never silently wrong.
				throw new AssertionError(e);
			}
		}
		return n;
	}

	@Test
	public void workerShowsUnreadFromLaunchAndOneWorkerRunsAfterComingBack() {
		loginNewUser("朋友h8");
		String friend = Login.token;
		loginNewUser("在场h8");
		Msg.SendMsg(friend, Login.userid, "你好");
		ActivityController<MainActivity> mc = launch();
		MainActivity m = mc.get();
		// A message sent before launch is shown as soon as the activity starts.
		waitFor(() -> tabDot(m, 2).getVisibility() == View.VISIBLE);
		assertEquals("1", text(tabDot(m, 2), R.id.tv_count));
		mc.pause().stop().restart().start().resume();
		// After the restart cycle, exactly one worker belongs to `m`, so coming back does not
		// leave two running.
		waitFor(() -> workers(m) == 1);
		mc.pause().stop();
	}

	@Test
	public void openingAnotherPageKeepsTheFeedDot() {
		loginNewUser("别页h7");
		MainActivity m = launch().get();
		m.setRed(1, 3);
		// Only selecting tab 1 clears its dot, so moving between the other tabs must leave it
		// showing.
		m.getActionBar().selectTab(m.getActionBar().getTabAt(2));
		m.getActionBar().selectTab(m.getActionBar().getTabAt(0));
		assertEquals(View.VISIBLE, tabDot(m, 1).getVisibility());
	}

	@Test
	public void redDotShowsOneToNineAsDigitsMoreAsDotsAndHidesAtZero() {
		loginNewUser("计数h7");
		MainActivity m = launch().get();
		View msg = m.myFragment[2].getView();
		// Counts from 1 to 9 are shown as digits, both on the tab and on the personal page.
		m.setRed(2, 9);
		assertEquals("9", text(tabDot(m, 2), R.id.tv_count));
		assertEquals("9", text(msg, R.id.tv_msgct));
		assertEquals(View.VISIBLE, msg.findViewById(R.id.ll_msgct).getVisibility());
		// At 10 the tab shows ".." and the page shows "...".
		m.setRed(2, 10);
		assertEquals("..", text(tabDot(m, 2), R.id.tv_count));
		assertEquals("...", text(msg, R.id.tv_msgct));
		// At zero the tab dot becomes `INVISIBLE` and keeps its space, while the page counter
		// becomes `GONE`.
		m.setRed(2, 0);
		assertEquals(View.INVISIBLE, tabDot(m, 2).getVisibility());
		assertEquals(View.GONE, msg.findViewById(R.id.ll_msgct).getVisibility());
	}
}
