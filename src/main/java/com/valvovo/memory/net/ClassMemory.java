/*
 * Holds category records (name, id, color, image) and one process-wide list of them loaded from
 * the server. InitClass fetches the category array through HttpReq, which tries the network first
 * and then its file cache, and it replaces ALL_CLASS with the parsed records. The lookup methods
 * scan that list in order. ALL_CLASS starts as null, so InitClass must run before either lookup.
 */
package com.valvovo.memory.net;

import com.valvovo.memory.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassMemory {
	public String name;
	public String id;
	public String color;
	public String image;
	/**
	 * Null until InitClass runs. Afterwards it is never null, though it may be empty or partial.
	 */
	public static List<ClassMemory> ALL_CLASS;
	
	/**
	 * 分享到广场的分类图片
	 */
	public static int ALL_CLASS_SQR_PIC[] = { R.drawable.class_sqr_zuji,
		R.drawable.class_sqr_meishi, R.drawable.class_sqr_renwu,
		R.drawable.class_sqr_xinqing, R.drawable.class_sqr_shiwu,
		R.drawable.class_sqr_shijian, R.drawable.class_sqr_gongzuo
	};
	
	/**
	 * 分类搜索tag
	 */
	public static int ALL_CLASS_TAG_PIC[] = { 
		R.drawable.class_tag_zuji,
		R.drawable.class_tag_meishi, 
		R.drawable.class_tag_renwu,
		R.drawable.class_tag_xinqing, 
		R.drawable.class_tag_shiwu,
		R.drawable.class_tag_shijian, 
		R.drawable.class_tag_jiti
	};
	
	/**
	 * init
	 * 
	 * @param name
	 * @param id
	 * @param color
	 * @param image
	 */
	public ClassMemory(String name, String id, String color, String image) {
		this.name = name;
		this.id = id;
		this.color = color;
		this.image = image;
	}

	public static void InitClass() {
		JSONArray jsonArray = HttpReq
				.getJsonArrayFromUrl(API.API_BASE + API.API_GETCLASS);
		List<ClassMemory> ret = new ArrayList<ClassMemory>();
		if (jsonArray != null) {
			try {
				// A malformed entry throws, and the single catch ends the loop. If the third
				// object lacks "color", the list keeps only the first two.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					ret.add(new ClassMemory(jsonObj
							.getString("category_name"), jsonObj
							.getString("category_id"), jsonObj
							.getString("color"), jsonObj.getString("image")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Assigned even when the fetch failed, so a failure replaces any earlier list with an
		// empty one.
		ALL_CLASS = ret;
	}
	
	/**
	 * 获取分类对象
	 * @param name
	 * @return
	 */
	public static ClassMemory getClassByName(String name){
		ClassMemory clsInfo = null;
		// Returns the first exact, case-sensitive match, so duplicate names resolve to the earlier
		// entry.
		for (int i = 0; i < ClassMemory.ALL_CLASS.size(); i++) {
			clsInfo = ClassMemory.ALL_CLASS.get(i);
			if (clsInfo.name.equals(name)){
				return clsInfo;
			}
		}
		return null;
	}
	
	/**
	 * 获取分类对象
	 * @param id
	 * @return
	 */
	public static ClassMemory getClassById(String id){
		ClassMemory clsInfo = null;
		for (int i = 0; i < ClassMemory.ALL_CLASS.size(); i++) {
			clsInfo = ClassMemory.ALL_CLASS.get(i);
			// Ids are compared as strings, so "3" does not match "03".
			if (clsInfo.id.equals(id)){
				return clsInfo;
			}
		}
		return null;
	}
}
