// Stand-in for the WeChat SDK's WXAPIFactory (a sign-in and share service): requests are only logged;
// a callback intent carries int extra "wx_errcode" and, for a sign-in, String extra "wx_code".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	/**
	 * checkSignature is ignored, unlike the SDK, which then verifies WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				Log.i("WXAPI", "sendReq " + req);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("wx_errcode")) return false;
				BaseResp resp;
				if (intent.hasExtra("wx_code")) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				} else {
					// A share answer is a plain BaseResp here, not the SDK's SendMessageToWX.Resp.
					resp = new BaseResp();
				}
				resp.errCode = intent.getIntExtra("wx_errcode", 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
