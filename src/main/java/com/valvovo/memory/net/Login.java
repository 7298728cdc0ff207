/*
 * Holds the app's login state in static fields that every screen reads, and fills them in one of
 * three ways: a phone and code login, a WeChat login, or a restore from the "last_login_info"
 * preferences. A successful network login should be followed by UpdateLoginCache, so that
 * Login(Context) can restore the same user without a new request until the cached timestamp is
 * more than 6.5 days old. Logout only clears the flag and type. DropLoginCache is what stops a
 * later restore.
 */
package com.valvovo.memory.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Login {
	
	/**
	 * Single process-wide flag returned by getLoginState. The login paths here set it, Reg.Regist
	 * sets it too, and Logout clears it.
	 */
	public static boolean iflogin = false;
	public static String phone;
	public static String userid;
	public static String name;
	
	public static String token;
	public static String head = null; //头像
	public static String frag_ct; //碎片个数
	
	public static int logintype = -1; //0为手机登录,1为微信登录

	/**
	 * Kept as the raw strings the server returns. WXLogin never sets these, nor phone, so after a
	 * WeChat login they keep whatever an earlier login or cache restore left.
	 */
	public static String zone_public;
	public static String anonymous;
	
	
	// /login?phone=手机号&code=验证码
	public static boolean Login(String phone,String code){
		// Phone and code are concatenated without URL encoding, so they must already be URL-safe.
		String url = API.API_BASE + API.API_LOGIN + "?phone="+phone+"&code="+code;
		JSONObject person = HttpReq.getJsonFromUrl(url);
		if(person!=null){
			try {
				boolean result = person.getBoolean("result");
				if(result){
					iflogin = true;
					logintype = 0;
					Login.phone = phone;
					// getString throws on the first missing key. Fields assigned before that key
					// keep their new values (logintype is already 0), while iflogin ends up false.
					Login.token = person.getString("token");
					Login.userid = person.getString("user_id");
					Login.head = person.getString("avatar_url");
					Login.name = person.getString("nickname");
					Login.frag_ct = person.getString("memory_count");
					Login.zone_public = person.getString("zone_public");
					Login.anonymous = person.getString("anonymous");
				}else
					iflogin = false;
				
			} catch (JSONException e) {
				e.printStackTrace();
				iflogin= false;
			}
			return iflogin;
		}
		return false; //服务器连接出错
	}

	public static boolean Login(Context context) throws Exception{
		SharedPreferences settings = context.getSharedPreferences("last_login_info", Context.MODE_PRIVATE);
		// With no cache, the default 1990 timestamp makes diff far larger than the limit, so a
		// first run always reports not logged in. A stored value that doesn't match the pattern
		// throws ParseException to the caller.
		String update_time = settings.getString("token_update_time","1990-01-01 12:00:00");
		SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date_update = time_format.parse(update_time);
		
		Date date = new Date();
		long diff = date.getTime() - date_update.getTime();
		Log.d("try to login:", "diff is "+diff);
		
		// 缓存的登录信息有效期为6.5天
		if( diff/1000>561600L ){
			iflogin = false;
		}else{
			// Restores every cached field except logintype, which keeps its current value (-1
			// after a fresh start).
			Login.phone = settings.getString("phone", "");
			Login.token = settings.getString("token", "");
			Login.userid = settings.getString("userid","");
			Login.name = settings.getString("name","");
			Login.head = settings.getString("head","");
			Login.zone_public = settings.getString("zone_public","");
			Login.anonymous = settings.getString("anonymous","");
			// If no frag_ct was cached, the current in-memory value is kept rather than being
			// replaced by an empty string.
			Login.frag_ct = settings.getString("frag_ct",Login.frag_ct);
			iflogin = true;
		}
		return iflogin;
	}
	
	
	public static void UpdateLoginCache(Context context){
		SharedPreferences settings = context.getSharedPreferences("last_login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = time_format.format(new Date());
		// Writing the current time restarts the 6.5-day validity window that Login(Context)
		// checks.
		editor.putString("token_update_time", time);
		editor.putString("phone", phone);
		editor.putString("token", token);
		editor.putString("userid", userid);
		editor.putString("name", name);
		editor.putString("head", head);
		editor.putString("zone_public", zone_public);
		editor.putString("anonymous", anonymous);
		editor.putString("frag_ct", frag_ct);
		editor.commit();
	}
	

	public static void DropLoginCache(Context context){
		SharedPreferences settings = context.getSharedPreferences("last_login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The static fields and the preferences cache stay intact, so Login(Context) can still restore
	 * the session unless DropLoginCache is also called.
	 */
	public static void Logout(){
		iflogin = false;
		logintype = -1;
	}
	
	public static boolean getLoginState(){
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>getLoginState() called");
		return iflogin; 
	}
	
	/**
	 * Returns an empty map when the response is null or access_token is missing. If only openid is
	 * missing, the map holds access_token alone, so callers must check both keys.
	 */
	private static Map<String,String> getWeixnToken(String code){
		Map<String,String> ret = new HashMap<String,String>();
		String url = API.API_WEIXIN_GETTOKEN+code;
		JSONObject json_obj = HttpReq.getJsonFromUrl(url);
		if(json_obj!=null){
			try {
				String access_token = json_obj.getString("access_token");
				ret.put("access_token",access_token);
				ret.put("openid",json_obj.getString("openid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/*
	 * 根据微信返回的授权码，获取登陆凭证，如果拿到了凭证，就调用服务器端的接口，拿到一个服务器上的token
	 */
	public static Boolean WXLogin(String code){
		Map<String,String> info = getWeixnToken(code);
		String access_token = info.get("access_token");
		String openid = info.get("openid");
		// Either value being null or empty means the WeChat exchange failed, and the server login
		// request is skipped.
		if(access_token==null||openid==null||access_token.equals("")||openid.equals("")){
			return false;
		}else{
			Log.d("openid is:",">>>"+openid);
			String url = API.API_BASE + API.API_WEIXIN_LOGIN + "?access_token="+access_token+"&"+"openid="+openid;
			JSONObject json_obj = HttpReq.getJsonFromUrl(url);
			boolean result;
			try {
				// A null response raises a NullPointerException here. The broad catch turns it,
				// like a missing key, into a false return.
				result = json_obj.getBoolean("result");
				if(result){
					Login.iflogin = true;
					Login.logintype = 1;
					Login.token = json_obj.getString("token");
					Login.userid = json_obj.getString("user_id");
					Login.head = json_obj.getString("avatar_url");
					Login.name = json_obj.getString("nickname");
					Login.frag_ct = json_obj.getString("memory_count");
				}else
					Login.iflogin= false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return Login.iflogin;
		}
	}
	
}
