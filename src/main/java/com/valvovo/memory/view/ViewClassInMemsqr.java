/*
 * A fixed-ratio tile for one entry of ClassMemory.ALL_CLASS. The constructor sizes it, copies the
 * entry's fields and starts an AsyncTask that downloads the image and shows it on the UI thread.
 * When the tile is detached, it recycles only the bitmap that this task downloaded.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.Img;

public class ViewClassInMemsqr extends LinearLayout {
	private String class_id;
	public String class_name;
	private String class_color;
	private String class_img;
	private int width;
	private int height;

	private LinearLayout ll_whole;
	private ImageView iv_classpic;
	private Bitmap classpic_loaded;// the layout's placeholder is shared, so only this one is recycled
	
	/**
	 * This constructor inflates no layout, so iv_classpic stays null and the detach cleanup does
	 * nothing.
	 */
	public ViewClassInMemsqr(Context context){
		super(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.d("in ViewClassInMemsqr","onDetachedFromWindow");
		if (iv_classpic!=null) {
			BitmapDrawable bd = (BitmapDrawable) iv_classpic.getDrawable();
		    Bitmap bitmap = bd.getBitmap();
		    // The bitmap is recycled only if the downloaded one is still displayed, and only once.
		    if (bitmap==classpic_loaded && bitmap!=null && !bitmap.isRecycled()) 
		    	bitmap.recycle();
		}
		super.onDetachedFromWindow();
	}
	
	public ViewClassInMemsqr(Context context,int class_index,int ww) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_class_in_memsqr, this);
		
		this.ll_whole = (LinearLayout) this.findViewById(R.id.ll_whole);
		LayoutParams lp_whole = (LayoutParams) ll_whole.getLayoutParams();
		lp_whole.width = ww ;
		// Height is 0.4072 of the width, truncated. For example, ww = 500 gives 203.
		lp_whole.height = (int) (ww*0.4072);
		ll_whole.setLayoutParams(lp_whole);
		
		ClassMemory myclass = ClassMemory.ALL_CLASS.get(class_index);
		this.class_id = myclass.id;
		this.class_name = myclass.name;
		this.class_color = myclass.color;
		this.class_img = myclass.image;
		
		iv_classpic = (ImageView)this.findViewById(R.id.iv_classpic);
		new LoadClassPicTask().execute(class_img);
	}

	class LoadClassPicTask extends AsyncTask<String, Integer, Bitmap> {

	    @Override
	    protected Bitmap doInBackground(String... urls) {
			// The image name from the ClassMemory entry is appended to the image host's /file/
			// path. A null download leaves the placeholder in place.
			return Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+urls[0]);
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	if(result!=null){
	    		classpic_loaded = result;
	    		iv_classpic.setImageBitmap(result);
	    	}
	    }
	}
}
