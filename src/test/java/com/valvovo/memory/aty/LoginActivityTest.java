/*
 * Robolectric tests drive LoginActivity through phone-and-password login and through the Weixin
 * login path, against the test server that TestSupport runs. They check toasts, the static state
 * in Login, the saved login preferences, and the static WX_CODE that WXEntryActivity fills in and
 * LoginActivity consumes. Both tests change global static state, so tearDown logs out and clears
 * isWXLogin.
 */
package com.valvovo.memory.aty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The same toast follows both a wrong password and a failed Weixin code exchange, so both
	 * tests wait on it.
	 */
	static final String FAIL = "登陆失败，请检查密码，或者网络状态！";

	@After
	public void tearDown() {
		TestSupport.logout();
		// isWXLogin is a static field and outlives every activity instance, so it has to be reset
		// by hand between tests.
		LoginActivity.isWXLogin = false;
	}

	static void waitToast(String text) {
		// Login finishes in the background, so this polls until the latest toast matches instead
		// of asserting right away.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A null phone leaves the phone field as the activity filled it, which lets the second login
	 * check the remembered number.
	 */
	static void login(LoginActivity aty, String phone, String pass) {
		if (phone != null) ((EditText) aty.findViewById(R.id.et_phone)).setText(phone);
		((EditText) aty.findViewById(R.id.et_pass)).setText(pass);
		aty.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void phoneLoginRemembersPhoneAndLogsInWithRightPasswordOnly() {
		String phone = TestSupport.loginNewUser("登录者");
		TestSupport.logout();
		LoginActivity aty = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(aty, phone, "wrong");
		waitToast(FAIL);
		assertFalse(Login.iflogin);
		// A rejected password keeps the screen open for another try.
		assertFalse(aty.isFinishing());

		aty = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh screen comes up with the phone already filled in, so only the password has to be
		// typed.
		assertEquals(phone, ((EditText) aty.findViewById(R.id.et_phone)).getText().toString());
		login(aty, null, "pass1");
		waitToast("登陆成功，欢迎使用~");
		assertTrue(Login.iflogin && aty.isFinishing());
		// On success the token saved under last_login_info must match the in-memory Login.token.
		assertEquals(Login.token, aty.getSharedPreferences("last_login_info", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void weixinLoginAsksWeixinThenStopsAtItsTokenServer() {
		ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity aty = ctl.get();
		aty.findViewById(R.id.btn_weixin).performClick();
		// Without the Weixin package installed, the button only shows a toast.
		assertEquals("未安装微信！", ShadowToast.getTextOfLatestToast());

		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Once a package with this name is installed in the shadow package manager, the app treats
		// Weixin as present, and the second click sends an auth request whose WXAPI log names the
		// snsapi_userinfo scope.
		shadowOf(aty.getPackageManager()).installPackage(wx);
		aty.findViewById(R.id.btn_weixin).performClick();
		assertTrue(ShadowLog.getLogsForTag("WXAPI").get(0).msg.contains("snsapi_userinfo"));

		// WXEntryActivity gets the auth result as extras: errcode 0 together with a code stores
		// the code in the static LoginActivity.WX_CODE, and then the entry screen closes.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("wx_errcode", 0).putExtra("wx_code", "CODE1")).create().get();
		assertTrue(entry.isFinishing());
		assertEquals("CODE1", LoginActivity.WX_CODE);
		// LoginActivity takes up WX_CODE on resume. It clears the field to "" and exchanges the
		// code at the token server, which fails here, so the failure toast appears and no login
		// happens.
		ctl.pause().resume();
		assertEquals("", LoginActivity.WX_CODE);
		waitToast(FAIL);
		assertFalse(Login.iflogin);

		// With errcode 0 and no code, the result is handled as a share and a success toast is
		// shown.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_errcode", 0)).create();
		assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
	}
}
