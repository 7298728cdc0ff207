/*
 * Sends a user's profile settings to the server in one GET request and reports whether the server
 * accepted them.
 */
package com.valvovo.memory.net;

import org.json.JSONObject;

public class User {


	public static boolean setUserInfo(String user_id,String nickname,String avatar_url,String anonymous,String zone_public){

		// /set_user_info?user_id=$user_id&nickname=$nickname&avatar_url=$avatar&anonymous=$anonymous&zone_public=$zone_public
		String url = API.API_BASE + API.API_SETUESRINFO + "?user_id="+user_id+"&nickname="+nickname+"&avatar_url="+avatar_url+"&anonymous="+anonymous+"&zone_public="+zone_public;
		JSONObject ret = HttpReq.getJsonFromUrl(url);
		if(ret!=null){
			try {
				// The result is compared as text, so a JSON true and "true" both succeed. Any
				// other value, a missing key or no response gives false.
				String result = ret.getString("result");
				if(result.equals("true")){
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}


}
