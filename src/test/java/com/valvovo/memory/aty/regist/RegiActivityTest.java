/*
 * Drives account registration end to end under Robolectric against a local MemoryServer. The first
 * screen takes a phone number and an SMS code, the second takes name, password and an avatar, and
 * a commit creates the account and fills the static Login fields. sendCode reads the code back
 * from the log, because SmsSender writes each message as "phone: content" under the tag SmsSender
 * instead of sending it. Tests share the server and the static Login state, so each one ends with
 * TestSupport.logout.
 */
package com.valvovo.memory.aty.regist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Login;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.MemoryServer;

@RunWith(RobolectricTestRunner.class)
public class RegiActivityTest {

	/**
	 * Runs after every test, even a failed one, because Login keeps its fields in static state
	 * that would otherwise carry into the next test.
	 */
	@After
	public void tearDown() {
		TestSupport.logout();
	}

	/**
	 * setText notifies the field's TextWatchers, so the activity reacts as if the text had been
	 * typed; no key events are sent.
	 */
	static void type(Activity aty, int id, String text) {
		((EditText) aty.findViewById(id)).setText(text);
	}

	/** Types the phone, waits for the registered check to enable the button, sends the code; returns it. */
	public static String sendCode(Activity aty, String phone) {
		Button getcode = (Button) aty.findViewById(R.id.btn_getcode);
		type(aty, R.id.et_phone, phone);
		// The button only enables once the activity has checked that the number is not registered,
		// and that check finishes later, so a click made before then would do nothing.
		TestSupport.waitFor(getcode::isEnabled);
		getcode.performClick();
		// Waiting for the success toast makes sure the SMS has been logged before the log is read.
		TestSupport.waitFor(() -> "短信发送成功~".equals(ShadowToast.getTextOfLatestToast()));
		// The last entry is used because earlier tests in the same run may have logged codes for
		// other phones.
		String sms = ShadowLog.getLogsForTag("SmsSender").get(ShadowLog.getLogsForTag("SmsSender").size() - 1).msg;
		assertTrue(sms.startsWith(phone + ": "));
		// Skips the phone and the two characters of ": " and keeps the next six, so the code must
		// be the first six characters of the message; for an 11-digit phone this is substring(13,
		// 19).
		return sms.substring(phone.length() + 2, phone.length() + 8);
	}

	/**
	 * Covers the whole success path, plus one failed commit while the server is down and a picker
	 * result that cannot be read.
	 */
	@Test
	public void registersWithCodeAndAvatarAndIsLoggedIn() throws Exception {
		TestSupport.startServer();
		// setup() runs create, start and resume, so the views are laid out and their listeners are
		// attached.
		RegiActivity regi = Robolectric.buildActivity(RegiActivity.class).setup().get();
		String phone = TestSupport.newPhone();
		String code = sendCode(regi, phone);
		Button getcode = (Button) regi.findViewById(R.id.btn_getcode);
		// After a code is sent the button counts down in its label and stays disabled, which
		// blocks a second send during the countdown.
		TestSupport.waitFor(() -> getcode.getText().toString().endsWith("秒后重新发送"));
		assertFalse(getcode.isEnabled());
		type(regi, R.id.et_code, code);
		// No click is needed: entering the right code alone raises the confirmation toast.
		assertEquals("验证码正确~", ShadowToast.getTextOfLatestToast());
		regi.findViewById(R.id.btn_next).performClick();
		// This intent is kept because the result of the second screen is later delivered back
		// against it.
		Intent next = shadowOf(regi).getNextStartedActivity();

		// The second screen is built from the intent the first one started, so it receives
		// whatever the first screen put in it.
		Regi2Activity regi2 = Robolectric.buildActivity(Regi2Activity.class, next).setup().get();
		type(regi2, R.id.et_name, "新人");
		type(regi2, R.id.et_pass, "pw123");
		regi2.findViewById(R.id.cb_showpass).performClick();
		// Ticking the box swaps the password field to a transformation that shows plain text.
		assertSame(HideReturnsTransformationMethod.getInstance(), ((EditText) regi2.findViewById(R.id.et_pass)).getTransformationMethod());

		// Adds a row to the media store and then writes a real 33 x 22 PNG at the path its DATA
		// column reports, so the picked URI resolves to a file that can be decoded.
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "head.png");
		picture.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = regi2.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		Cursor row = regi2.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		// The store's directory may not exist yet, and FileOutputStream would fail without it.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(33, 22, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView head = (ImageView) regi2.findViewById(R.id.iv_head);
		Object placeholder = head.getDrawable();
		head.performClick();
		Intent pick = shadowOf(regi2).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A URI that no provider can open must leave the placeholder image unchanged and must not
		// crash the screen.
		shadowOf(regi2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		assertSame(placeholder, head.getDrawable());
		shadowOf(regi2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The picked image loads asynchronously, so the test polls until the drawable is replaced.
		TestSupport.waitFor(() -> head.getDrawable() != placeholder);

		// With the server stopped the commit fails; the screen must stay open so that the user can
		// retry.
		MemoryServer.stop();
		regi2.findViewById(R.id.btn_regcommit).performClick();
		TestSupport.waitFor(() -> "注册失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(regi2.isFinishing());
		TestSupport.startServer();
		regi2.findViewById(R.id.btn_regcommit).performClick();
		TestSupport.waitFor(regi2::isFinishing);
		assertEquals("注册成功，欢迎使用~", ShadowToast.getTextOfLatestToast());
		// Hands the second screen's result code back to the first one through the intent it
		// started, which is what makes the first screen finish.
		shadowOf(regi).receiveResult(next, shadowOf(regi2).getResultCode(), null);
		assertTrue(regi.isFinishing());
		assertTrue(Login.iflogin);
		// The avatar must have been uploaded and stored as a URL under the upload folder of the
		// image server.
		assertTrue(Login.head.startsWith(API.API_BASE_IMG + "/file/up"));
		assertNotNull(Login.userid);
		// A new account starts with these flag values, all kept as strings.
		assertEquals("0", Login.frag_ct);
		assertEquals("1", Login.zone_public);
		assertEquals("0", Login.anonymous);
	}

	/**
	 * The phone from loginNewUser is already registered, so typing it must keep the send button
	 * disabled.
	 */
	@Test
	public void phoneFormatRegisteredPhoneAndWrongCodeAreStopped() {
		String taken = TestSupport.loginNewUser("已注册");
		TestSupport.logout();
		RegiActivity regi = Robolectric.buildActivity(RegiActivity.class).setup().get();
		Button getcode = (Button) regi.findViewById(R.id.btn_getcode);
		// One number has ten digits and the other has eleven but starts with 2; neither is
		// registered, so the button enables, but a click must be refused by the format check.
		for (String bad : new String[] { "1234567890", "23456789012" }) {
			type(regi, R.id.et_phone, bad);
			TestSupport.waitFor(getcode::isEnabled);
			getcode.performClick();
			assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
			// Clearing the toasts stops the next pass of the loop from matching the toast of the
			// previous one.
			ShadowToast.reset();
		}
		type(regi, R.id.et_phone, taken);
		TestSupport.waitFor(() -> !getcode.isEnabled());

		String code = sendCode(regi, TestSupport.newPhone());
		type(regi, R.id.et_code, code);
		assertTrue(regi.findViewById(R.id.btn_next).isEnabled());
		// Dropping the first digit leaves five characters, which must disable the next button
		// again.
		type(regi, R.id.et_code, code.substring(1));
		assertFalse(regi.findViewById(R.id.btn_next).isEnabled());
	}

	/**
	 * The policy link must open a screen that shows the user_policy string resource unchanged.
	 */
	@Test
	public void policyLinkShowsTheUserPolicy() {
		RegiActivity regi = Robolectric.buildActivity(RegiActivity.class).setup().get();
		regi.findViewById(R.id.tv_policy).performClick();
		PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, shadowOf(regi).getNextStartedActivity()).setup().get();
		String text = ((TextView) policy.findViewById(R.id.tv_content)).getText().toString();
		assertEquals(policy.getString(R.string.user_policy), text);
		assertTrue(text.contains("用户协议"));
	}
}
