/*
 * Checks how `MainActivity` follows login state. Logging in through the prompt on tab 1 turns the
 * two prompt pages into the feed and personal pages once the activity resumes. A login cached in
 * the "last_login_info" preferences is restored at `create` only while it is recent. `cacheLogin`
 * writes that cache with a back-dated time so that both sides of the age limit can be tested.
 */
package com.valvovo.memory.aty.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.LoginActivity;
import com.valvovo.memory.net.Login;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainLoginTest {

	@After
	public void tearDown() {
		TestSupport.logout();
	}

	/** Writes a login cache for user 42 as of secondsAgo. */
	static SharedPreferences cacheLogin(long secondsAgo) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("last_login_info", Context.MODE_PRIVATE);
		// The time is stored as local "yyyy-MM-dd HH:mm:ss" text. For example, `secondsAgo` = 6 ×
		// 86400 = 518400 moves the stamp back 518,400,000 ms.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - secondsAgo * 1000));
		// `commit` writes synchronously, so an activity created right afterwards reads these
		// values.
		prefs.edit().putString("token_update_time", time).putString("userid", "42").putString("token", "tok").commit();
		return prefs;
	}

	@Test
	public void loginPromptOpensLoginAndTabsBecomeRealPagesAfterLogin() {
		String phone = TestSupport.loginNewUser("主页");
		TestSupport.logout();
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		TestSupport.waitFor(() -> main.findViewById(R.id.btn_main_login2use) != null);
		// Before login, the slot for the feed page is empty.
		assertNull(main.myFragment[1]);
		main.findViewById(R.id.btn_main_login2use).performClick();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		((EditText) login.findViewById(R.id.et_pass)).setText("pass1");
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(login::isFinishing);
		// The pause and resume let the main activity notice the login made in `LoginActivity`.
		ctl.pause().resume();
		// The prompt button vanishes once the real pages replace it, and these are then
		// `MainOurmemFrag` and `MainMymemFrag`.
		TestSupport.waitFor(() -> main.findViewById(R.id.btn_main_login2use) == null);
		assertTrue(main.myFragment[1] instanceof MainOurmemFrag);
		assertTrue(main.myFragment[2] instanceof MainMymemFrag);
	}

	@Test
	public void startRestoresRecentCachedLoginOnly() {
		// A cache six days old is restored by `create` alone, with the user id "42" taken from the
		// cache.
		cacheLogin(6 * 86400);
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(Login.iflogin);
		assertEquals("42", Login.userid);
		// Logging out first is needed, because otherwise the earlier restore would still leave
		// `iflogin` true.
		TestSupport.logout();
		// At seven days old the cache is no longer honoured.
		cacheLogin(7 * 86400);
		Robolectric.buildActivity(MainActivity.class).create();
		assertFalse(Login.iflogin);
	}
}
