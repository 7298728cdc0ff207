/*
 * Calls the networking classes directly, without any activity, against the local MemoryServer. It
 * checks the category list, registration and password login, and a response cache that keeps
 * answering GET requests after the server stops. Because one test stops the server, tearDown
 * restarts it before logging out so that later tests find it running.
 */
package com.valvovo.memory.net;

import static org.junit.Assert.*;

import com.valvovo.memory.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MemoryServer;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

	@After
	public void tearDown() throws Exception {
		// The cache test leaves the server stopped, so it is started again before anything else
		// runs.
		TestSupport.startServer();
		TestSupport.logout();
	}

	@Test
	public void categoriesLoadAndRegisteredUserLogsInWithToken() {
		TestSupport.startServer();
		ClassMemory.InitClass();
		// The server provides seven categories, looked up by the string ids "1" to "7".
		assertEquals(7, ClassMemory.ALL_CLASS.size());
		assertEquals("足迹", ClassMemory.getClassById("1").name);
		assertEquals("集体", ClassMemory.getClassById("7").name);

		String phone = TestSupport.newPhone();
		assertTrue(Reg.Regist("小明", phone, "", "secret"));
		// Logs out so that the Login calls below start from a signed-out state.
		TestSupport.logout();
		// A wrong password must fail before the right one succeeds and sets a non-empty token.
		assertFalse(Login.Login(phone, "wrong"));
		assertTrue(Login.Login(phone, "secret"));
		assertTrue(Login.token.length() > 0);
		assertEquals("小明", Login.name);
	}

	@Test
	public void cacheServesGetsWhenServerIsDownButNeverLoginOrUnreadCount() throws Exception {
		String phone = TestSupport.loginNewUser("缓存");
		String categories = API.API_BASE + API.API_GETCLASS;
		assertNotNull(HttpReq.getJsonArrayFromUrl(categories));
		assertEquals(0, Msg.getNewMsgCount(Login.token));
		// A message sent to the user's own id raises the unread count from 0 to 1.
		Msg.SendMsg(Login.token, Login.userid, "hi");
		assertEquals(1, Msg.getNewMsgCount(Login.token));

		// With the server down, the category GET fetched above is still answered with its seven
		// entries, but login gets no cached answer and fails. The unread count also falls back to
		// 0 even though one message is unread.
		MemoryServer.stop();
		assertEquals(7, HttpReq.getJsonArrayFromUrl(categories).length());
		assertFalse(Login.Login(phone, "pass1"));
		assertEquals(0, Msg.getNewMsgCount(Login.token));
	}
}
