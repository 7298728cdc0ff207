/*
 * Builds one card for a fragment in a list of the user's memories from a JSON object. The
 * constructor copies its fields into public strings and the images list, fills the text views and
 * starts MyAsyncTask for the first image. Tapping the picture opens FragActivity with every parsed
 * field, and tapping the lemma name opens LemmaActivity. The delete button runs DelFragTask, which
 * deletes on a background thread and then has the hosting activity reload its list. As in the
 * other card, only the bitmap stored in fragpic_loaded is recycled on detach or through recy.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.FragActivity;
import com.valvovo.memory.aty.LemmaActivity;
import com.valvovo.memory.aty.MymemInClassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewFragmentInMymemClass extends RelativeLayout {

	public String frag_id = null;
	public String lemma_id = null;
	public String lemma_name = null;
	public String class_name = null;
	public String frag_conntent = null;
	public String position = null;
	public String like_count = null;
	public String ifshowme = null;
	public String ifshare = null;
	public String ctime = null;
	public String utime = null;
	public String user_name = null;
	public String user_head = null;
	public String user_frag_count = null;
	public String user_id = null;
	public String user_zonepub = null;
	public ArrayList<String> images = new ArrayList<String>();

	private ImageView iv_fragpic = null;
	private Bitmap fragpic_loaded;// the layout's placeholder is shared, so only this one is recycled
	private LinearLayout ll_whole;
	private TextView tv_fragcontent;
	public TextView tv_lemmaname;
	private TextView tv_ctime;
	private TextView tv_fraglikecount;
	public ImageButton ibtn_delete;
	private ImageView iv_left;
	/**
	 * The context given at construction is used to start activities and show toasts. It is cast to
	 * MymemInClassActivity after a successful delete, so the card must be hosted by that activity.
	 */
	private final Context father;
	public ViewFragmentInMymemClass(Context context) {
		super(context);
		father = context;
	}

    public ViewFragmentInMymemClass(final Context context, AttributeSet attrs, JSONObject json_data, int screenwidth) {
    	super(context, attrs);
    	father = context;
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fragment_in_mymem_class, this);
        ll_whole = (LinearLayout) findViewById(R.id.ll_whole);

		// Each key has its own try block, so a missing key only leaves its own field null and the
		// later reads still run.
		try {
			frag_id = json_data.getString("memory_id");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			lemma_id = json_data.getString("lemma_id");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			lemma_name = json_data.getString("lemma");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			// The category name sits in a nested object; if "category" or "category_name" is
			// missing, class_name stays null.
			class_name = json_data.getJSONObject("category").getString("category_name");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try{
			frag_conntent = json_data.getString("content");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			position = json_data.getString("coordinate");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			like_count = json_data.getString("quote_count");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			ifshowme = json_data.getString("show_author");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ifshare = json_data.getString("shared");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ctime = json_data.getString("create_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			utime = json_data.getString("update_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The five user fields share one try block. A missing "user" object leaves all five
			// null, and a missing inner key leaves that field and the ones read after it null.
			JSONObject user = json_data.getJSONObject("user");
			user_name = user.getString("nickname");
			user_head = user.getString("avatar_url");
			user_frag_count = user.getString("memory_count");
			user_id = user.getString("user_id");
			user_zonepub = user.getString("zone_public");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Copies the array entries in order as strings; without an "images" key the list stays
			// empty.
			JSONArray j_images = json_data.getJSONArray("images");
			for(int i=0;i<j_images.length();i++){
				images.add(j_images.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		iv_fragpic = (ImageView) findViewById(R.id.iv_fragpic);
		
		// Only the first image is downloaded for the card; with no images the layout's placeholder
		// stays.
		if(images.size()>0){
			new MyAsyncTask().execute(images.get(0));
		}
		
		tv_lemmaname = (TextView) findViewById(R.id.tv_lemmaname);
		tv_lemmaname.setText( Tools.getStringRealCut(lemma_name, 26) );
		
		tv_fragcontent = (TextView) findViewById(R.id.tv_fragcontent);
		tv_fragcontent.setText( Tools.getStringRealCut(frag_conntent, 113) );
		
		tv_ctime = (TextView) findViewById(R.id.tv_ctime);
		// Keeps the first ten characters and swaps dashes for slashes, so a value shaped
		// yyyy-MM-dd HH:mm:ss shows as yyyy/MM/dd; ctime must be non-null and at least ten
		// characters long.
		tv_ctime.setText( ctime.substring(0,10).replace('-', '/') );
		
		tv_fraglikecount = (TextView) findViewById(R.id.tv_fraglikecount);
		tv_fraglikecount.setText(like_count+"共鸣");
		
		iv_fragpic.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Passes every field parsed in the constructor, plus the full images list, as
				// extras; fields whose keys were missing go in as null.
				Intent intent = new Intent(father, FragActivity.class);
				intent.putExtra("frag_id", frag_id);
				intent.putExtra("lemma_id", lemma_id);
				intent.putExtra("lemma_name", lemma_name);
				intent.putExtra("class_name", class_name);
				intent.putExtra("frag_conntent", frag_conntent);
				intent.putExtra("position", position);
				intent.putExtra("like_count", like_count);
				intent.putExtra("ifshowme", ifshowme);
				intent.putExtra("ifshare", ifshare);
				intent.putExtra("ctime", ctime);
				intent.putExtra("utime", utime);
				intent.putExtra("user_name", user_name);
				intent.putExtra("user_head", user_head);
				intent.putExtra("user_frag_count", user_frag_count);
				intent.putExtra("user_id", user_id);
				intent.putExtra("user_zonepub", user_zonepub);
				intent.putStringArrayListExtra("images", images );
				father.startActivity(intent);
			}
		});
		
		ibtn_delete = (ImageButton) findViewById(R.id.ibtn_delete);
		ibtn_delete.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Starts a fresh DelFragTask on every tap, so repeated taps send repeated delete
				// requests.
				new DelFragTask().execute();
			}
		});
		
		tv_lemmaname.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(father,LemmaActivity.class);
				intent.putExtra("lemma_id", lemma_id);
				// This screen receives the name under the key "lemmaname", not "lemma_name" as in
				// the FragActivity intent.
				intent.putExtra("lemmaname", lemma_name);
				intent.putExtra("class_name", class_name);
				// fragments without images have no lemma picture to pass on
				intent.putExtra("lemma_img", images.isEmpty() ? null : images.get(0));
				father.startActivity(intent);
			}
		});
    }
    
	class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			// params[0] is the image id passed in from images.get(0); the "_300*300" suffix is
			// appended to it in the file URL.
			return Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/" + params[0] + "_300*300");
		}
		
		@Override
		protected void onPostExecute(Bitmap img) {
			if (img != null) {
				// Remembered so the cleanup methods can tell this bitmap from the layout's
				// placeholder; a null result leaves fragpic_loaded null and nothing is recycled.
				fragpic_loaded = img;
				iv_fragpic.setImageBitmap(img);
			}
		}
	}
	
    class DelFragTask extends AsyncTask<String,Integer,Boolean>{
    	protected Boolean doInBackground(String... arg0){
    		// Runs off the UI thread with the current Login.token; the Boolean result decides
    		// which toast appears.
    		return Frag.deleteFrag(frag_id, Login.token);
    	}
    	protected void onPostExecute(Boolean ret){
    		if(ret){
    			Toast.makeText(father, "删除碎片成功！", Toast.LENGTH_SHORT).show();
    			MymemInClassActivity fa = (MymemInClassActivity)father;
    			// Asks the hosting activity to reload its fragments with loadMyFrag; the returned
    			// string is only written to the debug log.
    			String re = fa.loadMyFrag();
    			Log.d("father say:",re);
    		}else{
    			Toast.makeText(father, "删除碎片失败!!!", Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    @Override
	protected void onDetachedFromWindow() {
    	Log.d("in ViewFragmentInMymemClass", "onDetachedFromWindow");
    	if(null != iv_fragpic)
    	{
    		BitmapDrawable bmpDraw=(BitmapDrawable)iv_fragpic.getDrawable();
        	Bitmap bmp=bmpDraw.getBitmap();
        	// Recycles only the downloaded bitmap and skips one already freed by recy.
        	if (bmp == fragpic_loaded && bmp != null && !bmp.isRecycled()){
        		bmp.recycle();
        	}
    	}
    	if(null != iv_left)
    	{
    		BitmapDrawable bmpDraw=(BitmapDrawable)iv_left.getDrawable();
        	Bitmap bmp=bmpDraw.getBitmap();
        	if (bmp != null && !bmp.isRecycled()){
        		bmp.recycle();
        	}
    	}
    	super.onDetachedFromWindow();
	}
    
    /**
     * Frees the downloaded picture ahead of detachment with the same checks as
     * onDetachedFromWindow; unlike that method, it does not touch iv_left.
     */
    public void recy(){
    	if(null != iv_fragpic)
    	{
    		BitmapDrawable bmpDraw=(BitmapDrawable)iv_fragpic.getDrawable();
        	Bitmap bmp=bmpDraw.getBitmap();
        	if (bmp == fragpic_loaded && bmp != null && !bmp.isRecycled()){
        		bmp.recycle();
        	}
    	}
    }
   
}
