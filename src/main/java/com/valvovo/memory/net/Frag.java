/*
 * Wraps server calls about memory cards: liking a card, listing its likers, creating a card by GET
 * query or by POST with a lemma, counting new feed items, deleting, and listing a user's cards.
 * Each method builds a URL from API constants, calls an HttpReq helper, and reduces the JSON reply
 * to a boolean, count, list or string. Network and parse failures become false, 0 or null instead
 * of exceptions. GET-based calls go through HttpReq's file cache, so offline they may answer from
 * an older cached reply. Like requests are the exception, because their URL contains "quote".
 * Success is read from "success" for like and delete, but from "result" for both create calls.
 */
package com.valvovo.memory.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡片相关操作
 * 
 * 
 * 
 */
public class Frag {
    
    public Frag getFragDetail(String frag_id) {
        Frag frag = new Frag();
        
        return frag;
    }
    
    /**
     * 喜欢卡片
     * 
     * @param frag_id
     * @param token
     * @return true if like ok, else false
     * 
     */
    public static boolean likeFrag(String frag_id, String token) {
        boolean ret = false;
        // For frag_id "42" and token "t", this requests API_BASE + "/memory/42/quote?token=t".
        // Because the URL contains "quote", a network failure yields false and no cached reply is
        // used.
        JSONObject retJson = HttpReq
                .getJsonFromUrl(API.API_BASE + API.API_FRAGDETAIL + frag_id
                        + "/quote?token=" + token);
        if (retJson != null) {
            try {
                // The result is true only when the "success" value reads exactly "true". A missing
                // key throws, the exception is swallowed, and the result stays false.
                if (retJson.getString("success").equals("true")) {
                    ret = true;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }
    
    /**
     * 获取喜欢该卡片的用户列表
     * 
     * @param frag_id
     * @return user list if success, else null
     * 
     */
    public static JSONArray getLikedUserList(String frag_id){
        // Returns null when the network read fails and no cached copy exists, or when the text is
        // not a JSON array. Offline, it may return a cached list.
        JSONArray jsonArray = HttpReq
                .getJsonArrayFromUrl(API.API_BASE + API.API_FRAGDETAIL + frag_id
                        + "/quoters");
        return jsonArray;
    }
    
    /**
     * 创建卡片
     * 
     * @param lemma_id 词条ID，可以为空
     * @param lemma_name 词条名称
     * @param class_name 分类
     * @param token
     * @param images
     * @param content
     * @param position
     * @param ifshared 是否分享 1为分享 0位不分享
     * @param ifshowme 是否显示个人数据 1显示 0不显示
     * @return true if success, else false
     */
    public static boolean createFrag(String lemma_id, String lemma_name,
            String class_name, String token, String images, String content,
            String position, String ifshared, String ifshowme) {

        boolean ret = false;
        // All nine parameters are always sent. A null argument is concatenated as the text "null",
        // so a null lemma_id goes out as "lemma_id=null".
        final JSONObject json = HttpReq
                .getJsonFromUrl(API.API_BASE + API.API_CREATEFRAG + "?lemma_id="
                        + lemma_id
                        + "&lemma="
                        + lemma_name
                        + "&category="
                        + class_name
                        + "&token="
                        + token
                        + "&image_url="
                        + images
                        + "&content="
                        + content
                        + "&coordinate="
                        + position
                        + "&shared="
                        + ifshared
                        + "&show_author="
                        + ifshowme);
        if (json != null) {
            try {
                // This endpoint reports success under "result", not "success".
                if (json.getString("result").equals("true")) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 结合词条创建卡片
     * 
     * @param lemma_name
     * @param class_name
     * @param token
     * @param images
     * @param content
     * @param position
     * @param ifshared
     * @param ifshowme
     * @return
     */
    public static boolean createFragWithLemma(String lemma_name,
            String class_name, String token, String images, String content,
            String position, String ifshared, String ifshowme) {
    	boolean ret = false;
    	// executeHttpPost sends these pairs as a UTF-8 form body in the order they are added.
    	List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>(); 
        param.add(new BasicNameValuePair("token",token));
        param.add(new BasicNameValuePair("category" , class_name));
        param.add(new BasicNameValuePair("lemma", lemma_name)); 
        param.add(new BasicNameValuePair("image_url", images)); 
        param.add(new BasicNameValuePair("content", content)); 
        param.add(new BasicNameValuePair("coordinate", position)); 
        param.add(new BasicNameValuePair("shared", ifshared)); 
        param.add(new BasicNameValuePair("show_author", ifshowme));
        // POST replies are never cached, so without a network this always returns false.
        final JSONObject json = HttpReq.executeHttpPost(API.API_BASE + API.API_CREATELEMMA, param);
        if (json != null) {
            try {
                if (json.getString("result").equals("true")) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 获取新动态的个数
     * 
     * @param token
     * @param newstamp
     * @return
     */
    public static int getNewFeedCount(String token, String newstamp) {
        // Stays 0 on any failure, so callers cannot tell "no new items" from an error.
        int count = 0;
        final JSONObject json = HttpReq
                .getJsonFromUrl(API.API_BASE + API.API_FEEDNEWCOUNT + "?token="
                        + token + "&stamp=" + newstamp);

        if (json != null) {
            try {
                final String ct = json.getString("count");
                // "count" must hold an integer string. For example, "5" gives 5, while "5.0" or a
                // missing key leaves 0.
                count = Integer.parseInt(ct);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * 删除卡片
     * 
     * @param frag_id
     * @param token
     * @return
     */
    public static boolean deleteFrag(String frag_id, String token) {
        boolean ret = false;
        // Builds API_BASE + "/memory/" + frag_id + "?token=...". DELETE replies bypass the cache.
        final JSONObject json = HttpReq.executeHttpDel(API.API_BASE
                + API.API_USERFRAG + "/" + frag_id + "?token=" + token);
        if (json != null) {
            try {
                if (json.getString("success").equals("true")) {
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 获取某个用户的所有卡片
     * 
     * @param user_id
     * @return
     */
    public static List<Map<String, String>> getUserAllFrag(String user_id, String classname) {
        final JSONArray jsonArray = HttpReq
                .getJsonArrayFromUrl(API.API_BASE + API.API_USERFRAG + "?user_id="
                        + user_id + "&category=" + classname);
        // Returns null both on failure and on an empty list. Any non-null result holds at least
        // one server entry, but it may be empty after filtering.
        if(jsonArray == null || jsonArray.length() == 0){
            return null;
        }
        final List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject afrag = jsonArray.getJSONObject(i);
                final String position = afrag.getString("coordinate");
                // Only coordinates with exactly six tab-separated fields are kept, and fields 0, 1
                // and 5 are used. For example, "30.1\t120.2\ta\tb\tc\t0571" gives lati "30.1",
                // longi "120.2" and city_code "0571"; a five-field value drops the entry.
                final String poss[] = position.split("\t");
                if (poss.length == 6) {
                    final Map<String, String> amap = new HashMap<String, String>();
                    amap.put("lemma_name", afrag.getString("lemma"));
                    amap.put("lati", poss[0]);
                    amap.put("longi", poss[1]);
                    amap.put("city_code", poss[5]);
                    // The whole entry is kept as JSON text so callers can reparse fields not
                    // copied into the map.
                    amap.put("all_json", afrag.toString());
                    amap.put("class_name", afrag.getJSONObject("category").getString("category_name"));
                    ret.add(amap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * 获取 最新的记忆卡片 (更新个人中心信息用)
     * 
     * @param user_id
     * @return
     */
    public static String getLatestFragContent(String user_id) {
        // Takes element 0 of the user's card list as the latest card.
        final JSONArray jsonArray = HttpReq
                .getJsonArrayFromUrl(API.API_BASE + API.API_USERFRAG + "?user_id="
                        + user_id);
        // Returns null when there is no data, but "" when element 0 exists and lacks "content".
        if(jsonArray == null || jsonArray.length() == 0){
            return null;
        }
        
        String ret = "";
        try {
            final JSONObject jsonObject =  (JSONObject) jsonArray.get(0);
            ret = jsonObject.getString("content");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * 举报卡片
     * @param content
     * @return
     */
    public static boolean sendReport(final String content) {
        return false;
        
    }
}
