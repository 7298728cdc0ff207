/*
 * Tests that ReportActivity sends the typed report about one memory as a message to staff
 * (receiver user id 0) and closes only when the send succeeds. The test reads the sent messages
 * back from the server listing to check their exact content.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
	}

	/**
	 * Builds the screen, types the text and presses send, then waits for any toast. Callers reset
	 * ShadowToast first so the count starts at zero and an earlier toast can't end the wait.
	 */
	static ReportActivity send(Intent in, String text) {
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, in).setup().get();
		((EditText) report.findViewById(R.id.et_content)).setText(text);
		report.findViewById(R.id.btn_send).performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
		return report;
	}

	@Test
	public void reportGoesToStaffAsTypedEvenEmptyAndClosesOnlyOnSuccess() throws Exception {
		TestSupport.loginNewUser("举报人");
		// The time-based suffix gives the lemma a unique name on the shared test server, so
		// openDetail finds this memory.
		String tag = "吵闹" + System.nanoTime() % 100000;
		TestSupport.createMemory(tag, "事件", "楼上装修", "");
		String id = LemmaActivityTest.openDetail(tag).getStringExtra("frag_id");
		Intent in = new Intent().putExtra("frag_id", id);
		ShadowToast.reset();
		assertTrue(send(in, "广告").isFinishing());
		assertEquals("举报成功~", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Empty report text is still sent and still closes the screen.
		assertTrue(send(in, "").isFinishing());
		// The listing returns the user's two sent messages newest first, which puts the empty
		// report at index 0 and 广告 at index 1. Each content is a fixed prefix, the frag id, a
		// second prefix, and then the typed text.
		JSONArray sent = HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_MSGSEND + "?token=" + Login.token + "&count=2&start_ts=9999");
		assertEquals("举报回忆id:" + id + "举报内容:", sent.getJSONObject(0).getString("content"));
		assertEquals("举报回忆id:" + id + "举报内容:广告", sent.getJSONObject(1).getString("content"));
		assertEquals(0, sent.getJSONObject(1).getJSONObject("receiver").getInt("user_id"));

		TestSupport.logout();
		ShadowToast.reset();
		// After logout the send fails: a failure toast appears and the screen stays open.
		assertFalse(send(in, "广告").isFinishing());
		assertEquals("举报失败！", ShadowToast.getTextOfLatestToast());
	}
}
