/*
 * Builds one lemma tile from a JSON object. The constructor inflates the layout and reads each
 * field in its own try block, so a missing key leaves only that field null. It then sizes the
 * frame from the width and type, fills the texts and starts a background download of the lemma
 * image. The downloaded bitmap is remembered so that detaching from the window recycles only that
 * bitmap.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLemmaInMemsqr extends RelativeLayout {

	/**
	 * Public and filled from the JSON during construction; each stays null when its key is absent
	 * or unreadable.
	 */
	public String lemma_name = null;
	public String lemma_id = null;
	public String lemma_img = null;
	public String class_name = null;
	public String class_id = null;
	public String class_color = null;
	public String class_img = null;

	/**
	 * Holds the raw "memory_count" string shown in the count label.
	 */
	private String frag_num = null;

	private RelativeLayout rl_whole;
	private LinearLayout ll_tag;
	private ImageView iv_image;
	private Bitmap image_loaded;// the layout's placeholder is shared, so only this one is recycled
	private int width;
	private int height;

	public ViewLemmaInMemsqr(Context context) {
		super(context);
	}

	public String getLemmaId() {
		return lemma_id;
	}

	/*
	 * 
	 * type = 1: 隐藏分类标签
	 * type = 2: 显示分类标签
	 */
	public ViewLemmaInMemsqr(Context context, JSONObject json, int width,
			int type) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_lemma_in_memsqr, this);

		rl_whole = (RelativeLayout) findViewById(R.id.rl_whole);
		ll_tag = (LinearLayout) findViewById(R.id.ll_tag);

		/* 设置数据 */
		try {
			lemma_name = json.getString("lemma");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			lemma_id = json.getString("lemma_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			lemma_img = json.getString("image");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			frag_num = json.getString("memory_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// All four category fields come from one nested object in one try block, so a missing
			// key stops the fields read after it and leaves them null.
			JSONObject class_json = json.getJSONObject("category");
			class_id = class_json.getString("category_id");
			class_name = class_json.getString("category_name");
			class_img = class_json.getString("image");
			class_color = class_json.getString("color");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When there is no nested category object, the category may arrive as a plain string under
		// the same key.
		if (class_name == null) {
			try {
				class_name = json.getString("category");
				Log.d("API_TRY,get class_name:", "" + class_name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/************** 根据分类设置颜色 ***********************************/
		LayoutParams lp_whole = (LayoutParams) rl_whole.getLayoutParams();

		// Height is derived from the width: for width 1000, it is 818 for type 1, 840 for type 2
		// and 407 otherwise.
		lp_whole.width = width;
		if (type == 1) {
			lp_whole.height = (int) (width * 0.8187);
			ll_tag.setVisibility(View.GONE);
		} else if (type == 2) {
			lp_whole.height = (int) (width * 0.8402);
			// 设置上面的tag的颜色
			if (class_id != null) {
				// Category ids are 1-based: id "3" gives index 2 and picks ALL_CLASS_TAG_PIC[2],
				// while an index outside the array leaves the layout's own tag background.
				int cc_color_index = Integer.parseInt(class_id) - 1;
				int pic_count = ClassMemory.ALL_CLASS_TAG_PIC.length;
				if (cc_color_index >= 0 && cc_color_index < pic_count) {
					ll_tag.setBackgroundResource(ClassMemory.ALL_CLASS_TAG_PIC[cc_color_index]);
				}
			} else if (class_name != null) {/* 根据分类名称来找 */
				// With only a name, the id is taken from the matching ClassMemory so the same
				// index rule can be applied.
				ClassMemory cm = ClassMemory.getClassByName(class_name);
				Log.d("ViewLemmaInMemsqr:", class_name);
				class_id = cm.id;
				int cc_color_index = Integer.parseInt(class_id) - 1;
				int pic_count = ClassMemory.ALL_CLASS_TAG_PIC.length;
				if (cc_color_index >= 0 && cc_color_index < pic_count) {
					ll_tag.setBackgroundResource(ClassMemory.ALL_CLASS_TAG_PIC[cc_color_index]);
				}
			}
		} else {
			lp_whole.height = (int) (width * 0.4072);
		}
		// The edited params must be set back for the new width and height to take effect.
		rl_whole.setLayoutParams(lp_whole);

		TextView tv_classname = (TextView) findViewById(R.id.tv_classname);
		tv_classname.setText(class_name);
		TextView tv_fragnum = (TextView) findViewById(R.id.tv_fragnum);
		tv_fragnum.setText(frag_num + "记忆碎片");
		TextView tv_lemmaname = (TextView) findViewById(R.id.tv_lemmaname);
		if (type == 1) {
			// Type 1 passes a cut length of 15 to the helper, every other type 31.
			tv_lemmaname.setText(Tools.getStringRealCut(lemma_name, 15));
		} else {
			tv_lemmaname.setText(Tools.getStringRealCut(lemma_name, 31));
		}

		iv_image = (ImageView) findViewById(R.id.iv_image);
		// An empty or absent image key skips the download, and the placeholder from the layout
		// stays.
		if (lemma_img != null && !lemma_img.equals("")) {
			new MyAsyncTask().execute(lemma_img);
		}
	}

	/**
	 * Downloads off the UI thread, then on the UI thread shows the bitmap and stores it in
	 * image_loaded so that onDetachedFromWindow can tell it apart from the placeholder.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// The literal text "null" is also rejected, as well as a null or empty id.
			if (params[0] == null || params[0].length() == 0
					|| params[0].equals("null")) {
				return null;
			}
			// For an image id "abc" the URL is API_BASE_IMG + "/file/abc_300*300".
			String imgurl = API.API_BASE_IMG + "/file/" + params[0] + "_300*300";
			return Img.loadImageFromNetwork(imgurl);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				image_loaded = bitmap;
				iv_image.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Recycles the loaded bitmap on detach. After that it cannot be drawn, so the tile is not
	 * expected to show its image again once detached.
	 */
	protected void onDetachedFromWindow() {
		Log.d("in ViewLemmaInMemsqr", "onDetachedFromWindow");
		if (iv_image != null) {
			BitmapDrawable bd = (BitmapDrawable) iv_image.getDrawable();// 拿到ImageView中设置的图片
			Bitmap bitmap = bd.getBitmap();
			// The identity check leaves the placeholder alone; if the download has not finished,
			// image_loaded is still null and nothing is recycled.
			if (bitmap == image_loaded && bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		super.onDetachedFromWindow();
	}

}
