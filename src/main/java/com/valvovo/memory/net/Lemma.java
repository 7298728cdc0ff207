/*
 * Holds a lemma's id, name and category name, and wraps two server calls. createLemma POSTs the
 * token, name and category to the lemma endpoint and builds a Lemma from the reply; it returns
 * null when the request fails or a field is missing. deleteFeed sends a DELETE to the feed path
 * and reports the "success" flag. The constructor takes no class id, so lemma_class_id stays null
 * unless a caller sets it.
 */
package com.valvovo.memory.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Lemma {

    public String lemma_id = null;
    public String lemma_name = null;
    public String lemma_class_id = null;
    public String lemma_class_name = null;
    
    public Lemma(String id, String name, String class_name) {
        lemma_id = id;
        lemma_name = name;
        lemma_class_name = class_name;
    }
    
    public static Lemma getLemmaDetail(String lemma_id){
        Lemma lemma = new Lemma(null, null, null);
        return lemma;
    }
    
    /**
     * 创建词条
     * 
     * @param token
     * @param lemma_name
     * @param lemma_class
     * @return
     */
    public static Lemma createLemma(final String token,
            final String lemma_name, final String lemma_class) {
    	Lemma lemma = null;
        // Posts to the same endpoint as Frag.createFragWithLemma, but sends only token, lemma and
        // category.
        List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
        param.add(new BasicNameValuePair("token", token));
        param.add(new BasicNameValuePair("lemma", lemma_name));
        param.add(new BasicNameValuePair("category", lemma_class));
        JSONObject alemma = HttpReq.executeHttpPost(API.API_BASE
                + API.API_CREATELEMMA, param);
        if (alemma != null) {
            try {
                // The reply's "category" goes into lemma_class_name. If any of the three keys is
                // missing, no Lemma is built and null is returned.
                lemma = new Lemma(alemma.getString("lemma_id"),
                        alemma.getString("lemma"),
                        alemma.getString("category"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lemma;
    }
    
    /**
     * 删除动态
     * 
     * @param lemma_id
     * @param token
     * @return
     */
    public static boolean deleteFeed(String lemma_id, String token) {
        boolean ret = false;
        // Builds API_BASE + "/feed/" + lemma_id + "?token=...". A failed request or a missing
        // "success" key gives false.
        JSONObject json = HttpReq.executeHttpDel(API.API_BASE
                + API.API_OURFRAG + "/" + lemma_id + "?token=" + token);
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
}
