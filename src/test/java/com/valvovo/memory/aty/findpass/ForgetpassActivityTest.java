/*
 * Runs the forgotten-password flow end to end for a freshly registered user, first through the
 * phone and code screen and then through the new-password screen. The test checks that a malformed
 * phone number and a wrong code are both refused, and that mismatched passwords are refused too.
 * The `Intent` that opens `Forgetpass2Activity` is kept and later used to hand its result back, so
 * the first screen closes as well. The last check logs in against the server to prove that the
 * password really changed.
 */
package com.valvovo.memory.aty.findpass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.regist.RegiActivityTest;
import com.valvovo.memory.net.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetpassActivityTest {

	@After
	public void tearDown() {
		TestSupport.logout();
	}

	@Test
	public void codeThenMatchingPasswordsSetNewPassword() {
		String phone = TestSupport.loginNewUser("忘记");
		TestSupport.logout();
		ForgetpassActivity forget = Robolectric.buildActivity(ForgetpassActivity.class).setup().get();
		((EditText) forget.findViewById(R.id.et_phone)).setText("0" + phone.substring(1));
		// The first digit is replaced with "0", so the number fails the format check and no code
		// is requested.
		forget.findViewById(R.id.btn_getcode).performClick();
		assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
		// `sendCode` fills in the real number and returns the code the server issued.
		String code = RegiActivityTest.sendCode(forget, phone);
		((EditText) forget.findViewById(R.id.et_code)).setText(code.substring(1));
		// Dropping the first character of the code must not advance the flow, so no activity is
		// started.
		forget.findViewById(R.id.btn_next).performClick();
		assertNull(shadowOf(forget).getNextStartedActivity());
		((EditText) forget.findViewById(R.id.et_code)).setText(code);
		forget.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(forget).getNextStartedActivity();

		Forgetpass2Activity forget2 = Robolectric.buildActivity(Forgetpass2Activity.class, next).setup().get();
		((EditText) forget2.findViewById(R.id.et_pass1)).setText("newpw");
		((EditText) forget2.findViewById(R.id.et_pass2)).setText("newpx");
		forget2.findViewById(R.id.btn_finish).performClick();
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		((EditText) forget2.findViewById(R.id.et_pass2)).setText("newpw");
		forget2.findViewById(R.id.btn_finish).performClick();
		// Saving ends with the activity finishing itself, which may happen after the click
		// returns, so the test waits for it.
		TestSupport.waitFor(forget2::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// `forget2`'s result code is returned to the first screen, which must finish on receiving
		// it.
		shadowOf(forget).receiveResult(next, shadowOf(forget2).getResultCode(), null);
		assertTrue(forget.isFinishing());
		assertFalse(Login.Login(phone, "pass1"));
		assertTrue(Login.Login(phone, "newpw"));
	}
}
