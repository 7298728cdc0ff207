/*
 * A coloured tile showing one category's name, fragment count and image, built from a JSON object
 * holding "count" and a nested "type". The style argument picks both the height ratio and where
 * the image sits against the text block. The image is downloaded by an AsyncTask after layout, and
 * on detach only that downloaded bitmap is recycled.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;

import org.json.JSONObject;

public class ViewClassInUser extends LinearLayout {
	private RelativeLayout rl_whole;
	private TextView tv_classfragcount;
	private TextView tv_classname;
	private ImageView iv_classimg;
	private Bitmap classimg_loaded;// the layout's placeholder is shared, so only this one is recycled
	private LinearLayout ll_text;
	
	private String class_id;
	public String class_name;
	public String class_color;
	public String class_img = null;
	public String class_fragcount;
	
	private int width;//宽度
	private int height;//高度
	
	public ViewClassInUser(Context context){
		super(context);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		Log.d("in ViewClassInUser","onDetachedFromWindow");
		if (iv_classimg!=null) {
			BitmapDrawable bd = (BitmapDrawable) iv_classimg.getDrawable();
		    Bitmap bitmap = bd.getBitmap();
		    // The identity check leaves the shared placeholder drawable alone, and isRecycled
		    // prevents a second recycle.
		    if (bitmap==classimg_loaded && bitmap!=null && !bitmap.isRecycled()) 
		    	bitmap.recycle();
		}
		super.onDetachedFromWindow();
	}
	
	public ViewClassInUser(Context context,JSONObject cls_json,int ww,int style) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_class_in_user, this);
		
		this.rl_whole = (RelativeLayout) this.findViewById(R.id.rl_whole);
		LayoutParams lp_whole = (LayoutParams) rl_whole.getLayoutParams();
		lp_whole.width = ww ;
		// Height is a fixed fraction of the width, truncated to int. With ww = 400: style 1 gives
		// 330, style 2 gives 153, style 3 gives 327, and any other style gives 162 (the 2.455:1
		// ratio).
		switch (style) {
		case 1:
			height = (int) (ww*0.8255);
			break;
		case 2:
			height = (int) (ww*0.3842);
			break;
		case 3:
			height = (int) (ww*0.8188);
			break;
		default://2.455:1
			height = (int) (ww*0.4072);
			break;
		}
		width = ww;
		
		lp_whole.height = height;
		rl_whole.setLayoutParams(lp_whole);

		//获得数量、类别等信息
		try {
			this.class_fragcount = cls_json.getString("count");
			JSONObject cls_obj = cls_json.getJSONObject("type");
			this.class_id = cls_obj.getString("category_id");
			this.class_name = cls_obj.getString("category_name");
			this.class_color = cls_obj.getString("color");
			this.class_img = cls_obj.getString("image");
		} catch (Exception e) {
		}
		tv_classfragcount = (TextView) findViewById(R.id.tv_classfragcount);
		tv_classname = (TextView) findViewById(R.id.tv_classname);
		iv_classimg = (ImageView) findViewById(R.id.iv_classimg);
		ll_text = (LinearLayout) findViewById(R.id.ll_text);
		switch (style) {
		case 1:
			{
				//设置iv布局
				RelativeLayout.LayoutParams le = new RelativeLayout.LayoutParams(width,height/2);
				le.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				le.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				le.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iv_classimg.setLayoutParams(le);
				//设置ll布局
				RelativeLayout.LayoutParams ll_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				ll_lp.addRule(RelativeLayout.BELOW,R.id.iv_classimg);
				ll_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ll_text.setLayoutParams(ll_lp);
			}
			break;
		case 2:
		case 3:
			{
				//设置iv布局
				RelativeLayout.LayoutParams le = new RelativeLayout.LayoutParams(width/2,height);
				le.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				le.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				le.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				iv_classimg.setLayoutParams(le);
				//设置ll布局
				RelativeLayout.LayoutParams ll_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				ll_lp.addRule(RelativeLayout.RIGHT_OF,R.id.iv_classimg);
				ll_text.setLayoutParams(ll_lp);
			}
			break;
		default:
			{
				//设置iv布局
				RelativeLayout.LayoutParams le = new RelativeLayout.LayoutParams(width/3,height);
				le.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				le.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				le.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				iv_classimg.setLayoutParams(le);
				//设置ll布局
				RelativeLayout.LayoutParams ll_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				ll_lp.addRule(RelativeLayout.RIGHT_OF,R.id.iv_classimg);
				ll_text.setLayoutParams(ll_lp);
			}
			break;
		}
        // The task reads class_img when it runs, so class_img must be set before this point, which
        // the JSON parse above does.
        new MyAsyncTask().execute();
        
        ((TextView) this.findViewById(R.id.tv_classname)).setText(this.class_name);
        ((TextView) this.findViewById(R.id.tv_classfragcount)).setText(this.class_fragcount+"碎片");
        rl_whole.setBackgroundColor(Color.parseColor(this.class_color));
        
	}
	class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	    	Bitmap img;
			// A JSON null read with getString arrives as the text "null", so that value is treated
			// like a missing image and no request is made.
			if (class_img!=null && class_img.length()!=0 && !class_img.equals("null")) {
	    	// The "_100*100" suffix is appended to the image name to request that image variant.
	    	img = Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+class_img+"_100*100");	
			} else {
				img = null;
			}
	        return img;
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	if (result!=null){
	    		classimg_loaded = result;
	    		iv_classimg.setImageBitmap(result);
	    		Log.d("after load class pic:","ok");
	    	}
	    }
	}
}
