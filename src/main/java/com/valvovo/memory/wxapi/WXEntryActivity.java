/*
 * Receives WeChat's replies to the requests ShareUtil sends. On creation or a new intent, the
 * intent is handed to ShareUtil.wxApi, which calls back onReq or onResp on this activity. onResp
 * uses LoginActivity.isWXLogin to tell a login reply from a share reply, stores the authorization
 * code in LoginActivity.WX_CODE on success, toasts the outcome, clears the flag and closes.
 */
package com.valvovo.memory.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valvovo.memory.aty.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

// 微信分享和授权回调
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	public static int WHO_CALL_ME;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Relies on a ShareUtil method having already created wxApi earlier in the process.
        ShareUtil.wxApi.handleIntent(getIntent(), this);       
	}


	public void onReq(BaseReq arg0) {
    	finish();
	}

	@Override
	public void onResp( BaseResp resp) {
		
		Log.d("onResp:", resp.errCode+"");

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if(LoginActivity.isWXLogin){
				// The cast holds because the login flag means this reply answers the SendAuth
				// request sent by ShareUtil.wxLogin.
				SendAuth.Resp newResp = (SendAuth.Resp) resp;
				LoginActivity.WX_CODE = newResp.code;
				finish();
			}else{
				Toast.makeText(this, "分享成功!", Toast.LENGTH_LONG).show();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "取消!", Toast.LENGTH_LONG).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, "被拒绝", Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this, "失败!", Toast.LENGTH_LONG).show();
            break;
		}

		// The flag is cleared after every outcome so a later share reply is not mistaken for a
		// login.
		LoginActivity.isWXLogin = false;
		finish();			
	}
	
    public static IWXAPI getWeixinAPI() {
        return null;
    } 

    
	@Override
     protected void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
         // setIntent makes getIntent return the new intent, which is what is handed to wxApi next.
         setIntent(intent);
         ShareUtil.wxApi.handleIntent(getIntent(), this);
         finish();
     }

}
