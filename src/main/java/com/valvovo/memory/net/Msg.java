/*
 * Sends private messages and polls the unread-message count through GET requests that carry the
 * caller's token.
 */
package com.valvovo.memory.net;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Msg {
	public static Boolean SendMsg(String token,String receiver_id,String msg_content){
		// /send_private_msg?token=$token&receiver=$receiver_id&private_msg=$msg 
		String url = API.API_BASE + API.API_SENDMSG + "?token="+token+"&receiver="+receiver_id+"&private_msg="+URLEncoder.encode(msg_content);
		JSONObject obj = HttpReq.getJsonFromUrl(url);
		if(obj==null)
			return false;
		try {
			// getString also accepts a JSON boolean and returns its text, so both true and "true"
			// count as success.
			String ret = obj.getString("result");
			if(ret.equals("true"))
				return true;
			else
				return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static int getNewMsgCount(String token){
		// /check_recv_pmsg?token=$token
		String url = API.API_BASE + API.API_MSGNEWCOUNT + "?token="+token;
		JSONArray json = HttpReq.getJsonArrayFromUrl(url);
		try{
			// A value of 0 means either no new messages or any failure: a null response, an empty
			// array, a missing "cnt" or a non-numeric count.
			if(json==null||json.length()==0)
				return 0;
			else{
				JSONObject cell = json.getJSONObject(0);
				String ct = cell.getString("cnt");
				return Integer.parseInt(ct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
