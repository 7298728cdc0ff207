// Stand-in for the Majesty SMS gateway: logs "phone: content" instead of sending a text.
package com.Majesty.sms;

import android.util.Log;

public class SmsSender {

	public static boolean SendSMS(String phone, String content) {
		Log.i("SmsSender", phone + ": " + content);
		return true;
	}
}
