/*
 * Shows one fragment as a card sized from the screen width. The constructor reads fields from
 * JSON, fills the two text views and starts MyAsyncTask to download the background picture. The
 * task's onPostExecute stores the downloaded bitmap in bg_loaded and sets it on iv_bg.
 * onDetachedFromWindow and recy later recycle the image view's bitmap only when it is that same
 * object, so the layout's placeholder is left alone.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.tools.Tools;

import org.json.JSONObject;

public class ViewFragmentInLemma extends RelativeLayout {

	public TextView tv_fragcontent;
	public TextView tv_fraglikecount;
	public String frag_id = null;
	public String frag_content = null;
	public String frag_likecount = null;
	public String frag_img = null;
	private LinearLayout ll_whole;
	private RelativeLayout rl_whole;
	private ImageView iv_bg;
	private Bitmap bg_loaded;// the layout's placeholder is shared, so only this one is recycled
	private LinearLayout ll_like;
	
	public ViewFragmentInLemma(Context context) {
		super(context);
	}

    public ViewFragmentInLemma(final Context context, AttributeSet attrs, JSONObject json_data, int screenwidth) {
    	super(context, attrs);
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fragment_in_lemma, this);
        ll_whole = (LinearLayout) findViewById(R.id.ll_whole);
        RelativeLayout.LayoutParams rl_params_whole = (LayoutParams) ll_whole.getLayoutParams();
        rl_params_whole.width = screenwidth;
        // Height is 40% of the width, truncated to int; a screenwidth of 1080 gives 432.
        rl_params_whole.height = (int)(0.4f * screenwidth);
        ll_whole.setLayoutParams(rl_params_whole);
        // One try block covers all four keys, so the first missing key stops the reads and leaves
        // that field and every later one null.
        try {
			frag_id = json_data.getString("memory_id");
			frag_content = json_data.getString("content");
			frag_likecount = json_data.getString("quote_count");
			frag_img = json_data.getString("image");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
		tv_fraglikecount = (TextView) findViewById(R.id.tv_fraglikecount);
		tv_fragcontent = (TextView) findViewById(R.id.tv_fragcontent);
		tv_fragcontent.setText( Tools.getStringRealCut(frag_content, 40) );
		tv_fraglikecount.setText( frag_likecount + "共鸣" );
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        // The download runs off the UI thread; the picture appears later, once onPostExecute runs
        // on the UI thread.
        new MyAsyncTask().execute();
        
        //点击共鸣按钮时提示共鸣+1
        ll_like = (LinearLayout) findViewById(R.id.ll_like);
        ll_like.setOnClickListener(new OnClickListener(){
        	public void onClick(View arg0){
        		Toast.makeText(context, "共鸣+1", Toast.LENGTH_SHORT).show();
        	}
        });
    }
    
    class MyAsyncTask extends AsyncTask<String, Integer, Bitmap>{
    	@Override
    	protected Bitmap doInBackground(String... params){
    		// With frag_img "abc" the request goes to API_BASE_IMG followed by
    		// "/file/abc_300*300".
    		return Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/" + frag_img + "_300*300");
    	}
    	@Override
    	protected void onPostExecute(Bitmap img){
    		// A failed download leaves the placeholder shown and bg_loaded null, so neither
    		// cleanup path recycles anything.
    		if(img != null) {
    			bg_loaded = img;
    			iv_bg.setImageBitmap(img);
    		}
    	}
    }

    @Override
	protected void onDetachedFromWindow() {
    	Log.d("in ViewFragmentInLemma", "onDetachedFromWindow");
    	if(null != iv_bg)
    	{
    		BitmapDrawable bmpDraw=(BitmapDrawable)iv_bg.getDrawable();
        	Bitmap bmp=bmpDraw.getBitmap();
        	// The isRecycled check lets this run after recy has already freed the same bitmap.
        	if (bmp == bg_loaded && bmp != null && !bmp.isRecycled()){
        		bmp.recycle();
        	}
    	}
    	super.onDetachedFromWindow();
	}
    
    
    /**
     * Lets the owner free the downloaded bitmap before the view is detached, using the same checks
     * as onDetachedFromWindow; calling it twice is harmless because of the isRecycled check.
     */
    public void recy(){
    	if(null != iv_bg)
    	{
    		BitmapDrawable bmpDraw=(BitmapDrawable)iv_bg.getDrawable();
        	Bitmap bmp=bmpDraw.getBitmap();
        	if (bmp == bg_loaded && bmp != null && !bmp.isRecycled()){
        		bmp.recycle();
        	}
    	}
    }
   
}
