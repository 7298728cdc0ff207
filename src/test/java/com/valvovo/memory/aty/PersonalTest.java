/*
 * Robolectric tests for the personal screens: one user's memories in a single category
 * (MymemInClassActivity), another user's page (GuyActivity), the message menu and lists, and the
 * privacy switches in ConfigActivity. Each test first creates users, memories and messages on the
 * test server through TestSupport and the net classes. It then drives the screens with clicks,
 * synthetic drags and map taps, polling with waitFor because the screens load in the background.
 * The public static helpers inspect views in ways plain assertions can't, for example counting map
 * markers through a shadow canvas. tearDown restarts the server, because one test stops it, and
 * then logs out.
 */
package com.valvovo.memory.aty;

import static com.valvovo.memory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Msg;
import com.valvovo.memory.view.ViewClassInUser;
import com.valvovo.memory.view.ViewFragmentInMymemClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.MemoryServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
	/**
	 * Tab-separated position: latitude, longitude, place name, address, district, city code. Only
	 * memories created with a position get a map marker, which is why each map here shows exactly
	 * one.
	 */
	public static final String POS = "30.5\t114.3\t江滩\t沿江大道\t江岸区\t027";

	@After
	public void tearDown() {
		// The privacy test stops MemoryServer; restarting it here means the next test doesn't
		// begin without a server.
		startServer();
		logout();
	}

	public static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so every call uses up one recorded
		// start.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** A tap on the map's middle, where the only marker sits; true once it opened a screen. */
	public static boolean tapMap(Activity a, View map) {
		// Only an ACTION_UP at the centre is sent. peekNextStartedActivity leaves the intent
		// queued, so a waitFor loop can repeat the tap until the marker has loaded and the caller
		// can still pop the start afterwards.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		return shadowOf(a).peekNextStartedActivity() != null;
	}

	/** The width of the picture image view v shows (the placeholder is 32 wide). */
	public static int shown(View v) {
		// A width other than the placeholder's means the real picture has loaded; callers wait for
		// the width they expect.
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth();
	}

	/** How many markers the map draws. */
	public static int dots(View map) {
		// The map draws into an off-screen bitmap the size of the view, and the shadow canvas
		// counts drawCircle calls. The result is the number of markers only while each marker
		// draws one circle.
		Canvas c = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(c);
		return shadowOf(c).getCirclePaintHistoryCount();
	}

	/** A finger drag over v from y0 to y1 (as on a pull-to-refresh view). */
	public static void drag(View v, float y0, float y1) {
		// Sends down, two moves and up, 50 ms apart at x = 50, with the first move at the
		// midpoint. For example drag(v, 20, 300) passes through y 20, 160 and 300, which is a
		// downward pull that refreshes; 300 to 20 is an upward pull that loads more.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, y1, 0));
	}

	static void share(Activity a) {
		shadowOf(a).clickMenuItem(R.id.action_share);
		// The first item of the share dialog targets Weixin; since it isn't installed, the screen
		// only shows a toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitToast("未安装微信！");
	}

	static ViewFragmentInMymemClass card(Activity a, int i) {
		// Cards are the direct children of ll_main in the order shown, with index 0 the newest.
		return (ViewFragmentInMymemClass) ((ViewGroup) a.findViewById(R.id.ll_main)).getChildAt(i);
	}

	@Test
	public void categoryListGroupsByLemmaOpensDetailAndLemmaDeletesOwnCardAddsAndShares() {
		loginNewUser("分类h7");
		// Three memories: two share the lemma 火锅h7, and only the first has a position.
		createMemory("火锅h7", "美食", "一", POS);
		createMemory("面条h7", "美食", "二", "");
		createMemory("火锅h7", "美食", "三", "");
		Intent in = new Intent().putExtra("class_name", "美食").putExtra("class_color", "#FB8C00")
				.putExtra("user_id", Login.userid).putExtra("user_name", Login.name);
		MymemInClassActivity a = Robolectric.buildActivity(MymemInClassActivity.class, in).setup().get();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.ll_main);
		waitFor(() -> list.getChildCount() == 3);
		// newest first, a repeated lemma right after its first card with its name hidden
		assertEquals("三", card(a, 0).frag_conntent);
		assertEquals("一", card(a, 1).frag_conntent);
		assertEquals(View.INVISIBLE, card(a, 1).tv_lemmaname.getVisibility());
		assertEquals("面条h7", card(a, 2).tv_lemmaname.getText().toString());
		// The delete button shows because the logged-in user owns these cards.
		assertEquals(View.VISIBLE, card(a, 2).ibtn_delete.getVisibility());

		// Tapping a card's picture opens FragActivity with that card's frag_id; tapping a lemma
		// name opens the lemma with its lemma_id.
		card(a, 0).findViewById(R.id.iv_fragpic).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(FragActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(card(a, 0).frag_id, detail.getStringExtra("frag_id"));
		card(a, 2).tv_lemmaname.performClick();
		assertEquals(card(a, 2).lemma_id, shadowOf(a).getNextStartedActivity().getStringExtra("lemma_id"));

		View map = a.findViewById(R.id.map);
		// One marker, because only the first memory was given POS.
		waitFor(() -> dots(map) == 1);

		// Deleting card 1 (the older 火锅h7) reloads the list; two cards remain, and 面条h7 moves up
		// to index 1.
		card(a, 1).ibtn_delete.performClick();
		waitToast("删除碎片成功！");
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("面条h7", card(a, 1).lemma_name);

		// The add button starts the create flow at ChooseclassActivity.
		a.findViewById(R.id.ibtn_add).performClick();
		assertEquals(ChooseclassActivity.class.getName(), started(a));
		share(a);
	}

	@Test
	public void reloadingTheListLeavesTheSharedPlaceholderOfACardWithoutPictureDrawable() {
		loginNewUser("无图h7");
		// This memory has an empty image list, so its card shows only the placeholder picture.
		Frag.createFragWithLemma("白纸h7", "心情", Login.token, "", "只有字", "", "1", "1");
		createMemory("删掉h7", "心情", "删", "");
		Intent in = new Intent().putExtra("class_name", "心情").putExtra("class_color", "#8E24AA").putExtra("user_id", Login.userid);
		MymemInClassActivity a = Robolectric.buildActivity(MymemInClassActivity.class, in).setup().get();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.ll_main);
		waitFor(() -> list.getChildCount() == 2);
		// The delete rebuilds the list and discards the old cards; the check below shows that the
		// placeholder bitmap the picture-less card displays is not recycled by that teardown.
		card(a, 0).ibtn_delete.performClick();
		waitFor(() -> list.getChildCount() == 1);
		ImageView pic = (ImageView) card(a, 0).findViewById(R.id.iv_fragpic);
		assertFalse(((BitmapDrawable) pic.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void someonesPageShowsTheirTilesAndMarkersSendsMessagesAndShares() {
		loginNewUser("他h7");
		// Categories have to be loaded before getClassByName is used further down.
		ClassMemory.InitClass();
		String him = Login.userid, hisToken = Login.token;
		createMemory("公园h7", "足迹", "走", POS);
		createMemory("烧烤h7", "美食", "吃", "");
		createMemory("夜宵h7", "美食", "饿", "");
		// The head is a server URL built from API_BASE_IMG and an uploaded picture name; the
		// screen has to load it over the network.
		String head = API.API_BASE_IMG + "/file/" + uploadPicture(Color.GREEN);
		// A second user logs in, so GuyActivity shows somebody else's page.
		loginNewUser("我h7");
		Intent in = new Intent().putExtra("userid", him).putExtra("user_name", "他h7")
				.putExtra("user_head", head).putExtra("user_frag_count", "3");
		GuyActivity g = Robolectric.buildActivity(GuyActivity.class, in).setup().get();
		ViewGroup tiles = (ViewGroup) g.findViewById(R.id.gl_class);
		ImageView face = (ImageView) g.findViewById(R.id.iv_head);
		// Two tiles, because the three memories fall into two categories; the wait also covers the
		// head picture replacing the placeholder.
		waitFor(() -> tiles.getChildCount() == 2 && shown(face) == 40);
		assertEquals("3个记忆碎片", ((TextView) g.findViewById(R.id.tv_fragct)).getText().toString());
		assertEquals("美食", ((ViewClassInUser) tiles.getChildAt(0)).class_name);
		tiles.getChildAt(0).performClick();
		// The intent the tile started is fed to a real MymemInClassActivity. Its title joins the
		// owner's name and the category, and its delete buttons stay hidden because the viewer is
		// not the owner.
		MymemInClassActivity theirs = Robolectric.buildActivity(MymemInClassActivity.class,
				shadowOf(g).getNextStartedActivity()).setup().get();
		assertEquals("他h7的记忆.美食", theirs.getTitle().toString());
		waitFor(() -> ((ViewGroup) theirs.findViewById(R.id.ll_main)).getChildCount() == 2);
		assertEquals(View.INVISIBLE, card(theirs, 0).ibtn_delete.getVisibility());

		((RadioButton) g.findViewById(R.id.rb_map)).setChecked(true);
		View map = g.findViewById(R.id.map);
		// Markers load in the background, so the tap is repeated until it starts a screen carrying
		// the category, the owner and the category image.
		waitFor(() -> tapMap(g, map));
		Intent marker = shadowOf(g).getNextStartedActivity();
		assertEquals("足迹", marker.getStringExtra("class_name"));
		assertEquals(him, marker.getStringExtra("user_id"));
		assertEquals(ClassMemory.getClassByName("足迹").image, marker.getStringExtra("class_img"));

		g.findViewById(R.id.btn_msg).performClick();
		// Confirming the message dialog with empty text only shows a toast, and nothing is sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("消息不能为空！");
		g.findViewById(R.id.btn_msg).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("你好");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("发送成功！");
		// Counting with the receiver's token confirms that exactly one message arrived.
		assertEquals(1, Msg.getNewMsgCount(hisToken));
		share(g);

		// The same intent with userid changed to the logged-in user opens their own page, where
		// messaging oneself is refused.
		GuyActivity me = Robolectric.buildActivity(GuyActivity.class, in.putExtra("userid", Login.userid)).setup().get();
		me.findViewById(R.id.btn_msg).performClick();
		assertEquals("不能给自己发消息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesMenuOpensReceivedAndSentPullReloadsAndOnlyPublicSendersOpen() {
		loginNewUser("发信h7");
		String him = Login.userid, hisToken = Login.token;
		loginNewUser("收信h7");
		// One message arrives from the other user; the second goes to user id "0", so the sent
		// list holds a row whose counterpart is user 0.
		Msg.SendMsg(hisToken, Login.userid, "你好");
		Msg.SendMsg(Login.token, "0", "举报一条记忆");
		MsgActivity m = Robolectric.buildActivity(MsgActivity.class).setup().get();
		ListView menu = (ListView) m.findViewById(R.id.lv_msgmain);
		// Menu row 0 opens the received list and row 1 the sent list; each started intent is fed
		// to a real MsglistActivity.
		shadowOf(menu).performItemClick(0);
		MsglistActivity recv = Robolectric.buildActivity(MsglistActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ViewGroup rows = (ViewGroup) recv.findViewById(R.id.ll_main);
		waitFor(() -> rows.getChildCount() == 1);
		// A message sent after the first load shows only once the drag has refreshed the list, at
		// the top because it is newest.
		Msg.SendMsg(hisToken, Login.userid, "再见");
		drag(recv.findViewById(R.id.sv_main), 20, 300);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("再见", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
		// Tapping a received message's head opens GuyActivity for its sender.
		rows.getChildAt(0).findViewById(R.id.iv_head).performClick();
		Intent guy = shadowOf(recv).getNextStartedActivity();
		assertEquals(GuyActivity.class.getName(), guy.getComponent().getClassName());
		assertEquals(him, guy.getStringExtra("userid"));

		shadowOf(menu).performItemClick(1);
		MsglistActivity sent = Robolectric.buildActivity(MsglistActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ViewGroup out = (ViewGroup) sent.findViewById(R.id.ll_main);
		waitFor(() -> out.getChildCount() == 1);
		// The row for user 0 has its name tinted, and tapping its head only shows a toast; no
		// screen starts.
		assertEquals(Color.rgb(0, 182, 255), ((TextView) out.getChildAt(0).findViewById(R.id.tv_uname)).getCurrentTextColor());
		out.getChildAt(0).findViewById(R.id.iv_head).performClick();
		assertEquals("不要打扰他，去别地儿看看吧~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sent).getNextStartedActivity());
	}

	@Test
	public void pullUpAppendsTheMessagesBeforeTheLastShownOnce() throws Exception {
		loginNewUser("旧信h7");
		String hisToken = Login.token;
		loginNewUser("翻信h7");
		for (int i = 0; i < 2; i++) Msg.SendMsg(hisToken, Login.userid, "旧" + i);
		// Sleeping past one second keeps the two old messages from sharing a timestamp with the
		// ten new ones.
		Thread.sleep(1100);
		for (int i = 0; i < 10; i++) Msg.SendMsg(hisToken, Login.userid, "新" + i);
		MsglistActivity recv = Robolectric.buildActivity(MsglistActivity.class, new Intent().putExtra("type", 0)).setup().get();
		ViewGroup rows = (ViewGroup) recv.findViewById(R.id.ll_main);
		// The first page shows ten rows, the newest ten.
		waitFor(() -> rows.getChildCount() == 10);
		PullToRefreshScrollView sv = (PullToRefreshScrollView) recv.findViewById(R.id.sv_main);
		// The scroll view has to be at its bottom before an upward drag counts as a pull-up that
		// loads more.
		sv.getRefreshableView().fullScroll(View.FOCUS_DOWN);
		drag(sv, 300, 20);
		waitFor(() -> rows.getChildCount() > 10);
		// Exactly 12 rows: the two older messages are appended once and not repeated, with the
		// oldest last at index 11.
		assertEquals(12, rows.getChildCount());
		assertEquals("旧0", ((TextView) rows.getChildAt(11).findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void zoneSwitchShowsPrivacyInvertedAndTurnsBackOnFailure() throws Exception {
		loginNewUser("私密h7");
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) c.findViewById(R.id.lv_02);
		// Row 0 of lv_02 is the zone switch and row 1 the anonymity switch.
		ToggleButton zone = (ToggleButton) rows.getChildAt(0).findViewById(R.id.tbtn_switch);
		ToggleButton anon = (ToggleButton) rows.getChildAt(1).findViewById(R.id.tbtn_switch);
		// The zone switch shows privacy inverted: it starts unchecked while the zone is public,
		// and after a click zone_public becomes "0" while the switch shows checked.
		assertFalse(zone.isChecked());
		zone.performClick();
		waitFor(() -> "0".equals(Login.zone_public));
		assertTrue(zone.isChecked());
		anon.performClick();
		waitFor(() -> "1".equals(Login.anonymous));
		assertTrue(anon.isChecked());

		// With the server stopped the change fails: a toast appears, zone_public stays "0", and
		// the switch turns back to checked.
		MemoryServer.stop();
		zone.performClick();
		waitToast("修改失败！");
		assertEquals("0", Login.zone_public);
		assertTrue(zone.isChecked());
	}
}
