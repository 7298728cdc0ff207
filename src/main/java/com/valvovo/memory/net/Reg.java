/*
 * Registers a user, checks whether a phone number is already registered, and resets a password,
 * each with one GET request. A successful registration also fills Login's static session fields
 * directly.
 */
package com.valvovo.memory.net;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg {
	
	
	// /user_register?user_name=用户名&phone=手机号&avatar_url=头像&code=验证码
	public static Boolean Regist(String u_name, String phone, String head,String code){
		String url = API.API_BASE + API.API_REG + "?user_name="+URLEncoder.encode(u_name)+"&phone="+phone+"&avatar_url="+head+"&code="+code;
		// The verification code is masked before the URL is logged.
		Log.d("","注册：url="+url.replace("&code="+code, "&code=***"));
		JSONObject person = HttpReq.getJsonFromUrl(url);
		if(person!=null)
			try {
				boolean result = person.getBoolean("result");
				if(result){
					Login.iflogin = true;
					Login.token = person.getString("token");
					Login.userid = person.getString("user_id");
					Login.frag_ct = person.getString("memory_count");
					Login.zone_public = person.getString("zone_public");
					Login.anonymous = person.getString("anonymous");
					// Name, avatar and phone come from the arguments, not the response. logintype
					// is not changed here.
					Login.name = u_name;
					Login.head = head;
					Login.phone = phone;
				}else
					Login.iflogin= false;
			} catch (JSONException e) {
				e.printStackTrace();
				Login.iflogin = false;
			}
		else
			return null;
		return Login.iflogin;
	}
	
	public static boolean IsRegisted(String phone){
		// An empty or null phone returns false without any request.
		if(phone == null || phone.length()==0)
			return false;
		String url = API.API_BASE + API.API_CHECKPHONE + "?phone="+phone;
		JSONObject person = HttpReq.getJsonFromUrl(url);
		if(person!=null){
			try {
				boolean result = person.getBoolean("result");
				if(result){
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	//设置密码
	public static boolean SetPasswd(String phone,String code){
		String url = API.API_BASE + API.API_RESETPASS + "?phone="+phone+"&code="+code;
		JSONObject person = HttpReq.getJsonFromUrl(url);
		if(person!=null){
			try {
				boolean result = person.getBoolean("result");
				if(result){
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
