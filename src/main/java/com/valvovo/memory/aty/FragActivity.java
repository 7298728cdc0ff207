/*
 * Shows one memory fragment whose data arrives entirely as Intent string extras: a horizontal
 * image strip, the text, an optional place with a map, the like count, the author and the users
 * who liked it. onCreate copies the extras into fields, builds each section, and starts background
 * tasks for the author's avatar and the liked-user list. A successful like, done by LikeFragTask,
 * reloads that list, raises the shown count and sets an activity result carrying frag_id. The map
 * view gets lifecycle calls only when a usable coordinate made aMap non-null, and the share menu
 * item hands the first image and the text fields to ShareUtil.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.superview.CircleImageView;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewGuyItem;
import com.valvovo.memory.view.ViewImagesInFrag;
import com.valvovo.memory.wxapi.ShareUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.main.ImagePagerActivity;

public class FragActivity extends Activity {
	
	public String 	frag_id				= null;
	public String	lemma_id			= null;
	public String 	lemma_name			= null;
	public String	class_name			= null;
	public String	frag_conntent		= null;
	/**
	 * Tab-separated place record: index 0 is latitude, 1 is longitude, 2 is the place name shown
	 * in tv_pos.
	 */
	public String	position			= null;
	public String	like_count			= null;
	/**
	 * Compared with "1" to decide whether the author is shown or the fragment reads as anonymous.
	 */
	public String ifshowme = null;
	public String ifshare = null;
	public String	ctime				= null;
	public String	utime				= null;	
	
	public String	user_name			= null;
	public String	user_head			= null;
	public String	user_frag_count		= null;
	public String	user_id				= null;
	public String   user_zonepub		= null;
	
	/**
	 * Image ids, not URLs; onCreate replaces this list with the Intent's "images" extra, which may
	 * be null.
	 */
	public ArrayList<String> images		= new ArrayList<String>();
	
	private LinearLayout	ll_report		= null;

	private LinearLayout 	ll_guys			= null;
	private RelativeLayout  rl_guy			= null;
	private ImageButton     ibtn_like		= null;

	
	private HorizontalScrollView sv_images		= null;
	private LinearLayout 	ll_images		= null;
	private TextView		tv_content		= null;
	private TextView		tv_pos			= null;
	
	private LinearLayout	ll_posname	= null;
	private MapView         mapView		= null;
	private AMap 			aMap		= null;
	
	private TextView		tv_likecount	= null;
	
	private TextView		tv_username		= null;
	private TextView		tv_userfragcount= null;
	private TextView		tv_ctime		= null;
	private CircleImageView iv_head			= null;
	
	private RelativeLayout  rl_likebtn		= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frag);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setTitle("记忆碎片");
		
		
		Intent this_intent = getIntent();
		frag_id			= this_intent.getStringExtra("frag_id");
		lemma_id		= this_intent.getStringExtra("lemma_id");
		lemma_name		= this_intent.getStringExtra("lemma_name");		
		class_name		= this_intent.getStringExtra("class_name");
		frag_conntent	= this_intent.getStringExtra("frag_conntent");
		position		= this_intent.getStringExtra("position");
		like_count		= this_intent.getStringExtra("like_count");
		ifshowme		= this_intent.getStringExtra("ifshowme");
		ifshare			= this_intent.getStringExtra("ifshare");
		ctime			= this_intent.getStringExtra("ctime");
		utime			= this_intent.getStringExtra("utime");
		
		user_name 		= this_intent.getStringExtra("user_name");
		user_head 		= this_intent.getStringExtra("user_head");
		user_frag_count = this_intent.getStringExtra("user_frag_count");
		user_id 		= this_intent.getStringExtra("user_id");
		user_zonepub	= this_intent.getStringExtra("user_zonepub");
		
		images			= this_intent.getStringArrayListExtra("images");
		
		ll_images = (LinearLayout)findViewById(R.id.ll_images);
		sv_images = (HorizontalScrollView)findViewById(R.id.sv_images);
		
		LinearLayout.LayoutParams lp_image = (LinearLayout.LayoutParams)sv_images.getLayoutParams();
		// Strip height is a fixed fraction of screen width, e.g. 1080 / 2.2 = 490.9, cast to 490;
		// each thumbnail is built with this height through toppicheight.
		lp_image.height = (int)(ENV.ENV_SCR_WIDTH/2.2);
		sv_images.setLayoutParams(lp_image);
		
		OnClickListener onTopPicClick = new OnClickListener(){
			@Override
			public void onClick(View view){
				
				// The pager receives local file URLs rather than network URLs: each is the
				// external cache directory plus the MD5 of that image's 300*300 URL.
				ArrayList<String> img_wholeurl = new ArrayList<String>();
				for (int k = 0; k < images.size(); k++) {
					String img_url = API.API_BASE_IMG + "/file/" + images.get(k) + "_300*300";
					String md5_filename = Tools.stringToMD5(img_url);
					String local_img_whole_filename = 
							Environment.getExternalStorageDirectory().getPath() + "/"
							+ API.APP_HOMEDIR + "/cache/img/" + md5_filename;
					img_wholeurl.add("file://"+local_img_whole_filename);
				}
				
				Intent intent = new Intent(FragActivity.this, ImagePagerActivity.class);
	            intent.putExtra("image_urls", img_wholeurl);
	            // The tag holds the thumbnail's index (set in the loop below), so the pager opens
	            // on the image that was tapped.
	            intent.putExtra("image_index", (Integer)view.getTag());
	            startActivity(intent);
				
			}
		};
		
		final int toppicheight = lp_image.height;
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
								
				ViewImagesInFrag view = new ViewImagesInFrag(this, images.get(i),toppicheight);
				ll_images.addView(view);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
				// 12 px gap between neighbouring thumbnails.
				lp.rightMargin = 12;
				view.setLayoutParams(lp);
				view.setTag(i);
				view.setOnClickListener(onTopPicClick);
			}
			
			
		}
		
		tv_content = (TextView)findViewById(R.id.tv_content);
		tv_content.setText(frag_conntent);
		
		tv_pos = (TextView)findViewById(R.id.tv_pos);
		
		mapView = (MapView)findViewById(R.id.mv_map);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mapView.getLayoutParams();
		lp.width  = ENV.ENV_SCR_WIDTH;
		// Map keeps a fixed aspect ratio, e.g. a 1080-wide screen gives a 450-high map.
		lp.height = (int)(lp.width / 2.4);
		mapView.setLayoutParams(lp);		
		
		ll_posname = (LinearLayout)findViewById(R.id.ll_posname);
		if (position != null && position.length() > 0) {
			
			// Only a record with exactly six tab-separated fields is parsed; anything else is
			// shown as raw text with the map hidden.
			String[] pos_arr = position.split("\t");
			
			if (pos_arr.length != 6) {
				tv_pos.setText(position);
				mapView.setVisibility(View.GONE);
			} else {
				
				tv_pos.setText(pos_arr[2]);
				
				// Empty coordinates still show the place name but hide the map and leave aMap
				// null, so the lifecycle hooks below skip the map.
				if (pos_arr[0].equals("") || pos_arr[1].equals("")) {
					mapView.setVisibility(View.GONE);
				} else {
					double lati  = Double.valueOf(pos_arr[0]);
					double longi = Double.valueOf(pos_arr[1]);
					
			        // mapView.onCreate runs only on this path and must come before getMap; it
			        // receives the saved state passed to the activity.
			        mapView.onCreate(savedInstanceState);
					
					aMap = mapView.getMap();
					
					LatLng pos = new LatLng(lati, longi);
					// Zoom level 16 centres the camera on the fragment's coordinate; the marker
					// below is placed at the same point.
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos, 16);
					aMap.moveCamera(cameraUpdate);
					
					aMap.setMapType(AMap.MAP_TYPE_NORMAL);
					
					Marker amarker = aMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_in_map)));
					amarker.setPosition(new LatLng(lati, longi));					
					
				}			
			}
		} else {
			ll_posname.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
		}
		
		tv_likecount	= (TextView)findViewById(R.id.tv_likecount);
		
		tv_likecount.setText(like_count + "共鸣数");
		
		ibtn_like = (ImageButton)findViewById(R.id.ibtn_like);
		ibtn_like.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new LikeFragTask().execute(frag_id, Login.token);
			}
		});
		
		tv_username	= (TextView)findViewById(R.id.tv_username);
		tv_userfragcount = (TextView)findViewById(R.id.tv_userfragcount);
		tv_ctime		= (TextView)findViewById(R.id.tv_ctime);
		iv_head			= (CircleImageView)findViewById(R.id.iv_head);
		
		rl_guy			= (RelativeLayout)findViewById(R.id.rl_guy);
		
		tv_ctime.setText(ctime);
		
		// The name, fragment count, avatar download and profile click are set up only when
		// ifshowme is "1" and a user id exists; otherwise the author row shows an anonymous label
		// with no click handler.
		if (ifshowme.equals("1") && user_id != null && user_id.length() != 0) {
			
			tv_username.setText(user_name);
			tv_userfragcount.setText(user_frag_count + "碎片数");
			
			new UserHeadTask().execute(user_head);
									
			rl_guy.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Only a user_zonepub of exactly "1" opens the author's profile; null or any
					// other value shows a toast instead.
					if (user_zonepub == null || !user_zonepub.equals("1")) {
						Toast.makeText(FragActivity.this, "不要打扰他，去别地儿看看吧~", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(FragActivity.this, GuyActivity.class);					
						intent.putExtra("userid",user_id);
						intent.putExtra("user_name", user_name);
						intent.putExtra("user_frag_count", user_frag_count);
						intent.putExtra("user_head", user_head);
						FragActivity.this.startActivity(intent);
					}
				}
			});
		} else {
			tv_username.setText("匿名用户");
			tv_userfragcount.setText("");
		}
		
			
		
		rl_likebtn = (RelativeLayout)findViewById(R.id.rl_likebtn);
		// The like button is hidden for the reader's own fragment; INVISIBLE keeps its layout
		// space.
		if (user_id != null && user_id.equals(Login.userid)) {
			rl_likebtn.setVisibility(View.INVISIBLE);
		}
		
		ScrollView sv_frag = (ScrollView)findViewById(R.id.scrollView1);
		sv_frag.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// While a finger drags (ACTION_MOVE) the like button is removed, and it returns on
				// any other touch action unless the fragment is the reader's own.
				if (event.getAction() != MotionEvent.ACTION_MOVE && (user_id == null || !user_id.equals(Login.userid))) {
					rl_likebtn.setVisibility(View.VISIBLE);
				} else {
					rl_likebtn.setVisibility(View.GONE);
				}
				
				// Returning false leaves the event unconsumed so the ScrollView still scrolls.
				return false;
			}
		});
		
		ll_guys = (LinearLayout)findViewById(R.id.ll_guys);		
		// First load of the liked-user list; LikeFragTask runs it again after each successful
		// like.
		new LoadGuysTask().execute();	
        
        ll_report	= (LinearLayout)findViewById(R.id.ll_report);
        ll_report.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View view) {
    			Intent intent = new Intent(FragActivity.this, ReportActivity.class);
    			intent.putExtra("frag_id", frag_id);
    			
    			startActivity(intent);		
    		}
    	});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up navigation closes this screen and returns true, unlike the share branch, which
			// falls through to the superclass.
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_share) {
			// 分享
			new AlertDialog.Builder(FragActivity.this)
			.setTitle("分享")
			.setItems(new String[]{"发送给微信好友", "分享到微信朋友圈"}, nClickListener)
			.setPositiveButton("取消", null).show();
		}
		
		
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lemma_actionbar, menu);
		
		return true;
	}
	
	
	/**
	 * 提示对话框选择后的操作监听
	 */
	private DialogInterface.OnClickListener nClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the tapped dialog item; items 0 and 1 pass share mode 0 and 1
			// respectively, always with the first image at 1000*1000.
			switch (which) {
			case 0:
					
					// Nothing is shared when the fragment has no images.
					if (images != null && images.size() > 0) {
						ShareUtil.SharePic(FragActivity.this, 
										   API.API_BASE_IMG + "/file/" + images.get(0) + "_1000*1000", 
										   class_name, lemma_name, frag_conntent, ctime, 0);
					}
					
				break;
			case 1:
				if (images != null && images.size() > 0) {
					ShareUtil.SharePic(FragActivity.this, 
									  API.API_BASE_IMG + "/file/" + images.get(0) + "_1000*1000", 
									  class_name, lemma_name, frag_conntent, ctime, 1);
				}
				break;
			case 2:
				if (images != null && images.size() > 0) {
					ShareUtil.SharePic(FragActivity.this, 
									  API.API_BASE_IMG + "/file/" + images.get(0) + "_1000*1000", 
									  class_name, lemma_name, frag_conntent, ctime, 0);
				}
				break;
			}
		}
	};
	
    // aMap is set only where mapView.onCreate ran, so the map's other hooks follow it.
    @Override
    protected void onResume() {
	 super.onResume();
     if (aMap != null) mapView.onResume();
    }

    @Override
    protected void onPause() {
	 super.onPause();
     if (aMap != null) mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	 super.onSaveInstanceState(outState);
     if (aMap != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
	 super.onDestroy();
     if (aMap != null) mapView.onDestroy();
    }
	
	
	/**
	 * Expects two params in order: the fragment id and the login token, as passed by the like
	 * button.
	 */
	class LikeFragTask extends AsyncTask<String,Integer,Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return  Frag.likeFrag(params[0], params[1]);
		}
		
		@Override 
		protected void onPostExecute(Boolean ret) {
			// On success the list is reloaded, the count goes up by one and result code 1 carries
			// frag_id back to the caller; on failure only a toast is shown.
			if (ret == true) {
				Toast.makeText(FragActivity.this, "共鸣成功~", Toast.LENGTH_SHORT).show();
				new LoadGuysTask().execute();
				// like_count stays a String, so the increment goes through Tools.stringAdd before
				// being shown with the label again.
				like_count = Tools.stringAdd(like_count, 1);
				tv_likecount.setText(like_count + "共鸣数");
				
				FragActivity.this.setResult(1, new Intent().
						putExtra("frag_id", frag_id));
				
			} else {
				Toast.makeText(FragActivity.this, "共鸣失败!", Toast.LENGTH_SHORT).show();
			}			
		}
	}
	
	class LoadGuysTask extends AsyncTask<String, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			// Ignores params and reads frag_id from the activity.
			return Frag.getLikedUserList(frag_id);
		}

		@Override
		protected void onPostExecute(JSONArray ret) {

			ViewGuyItem view;

			// A null or empty reply leaves the rows already shown in place rather than clearing
			// them.
			if (ret == null || ret.length() == 0) {
				return;
			}

			// Each existing row's recy() runs before removeAllViews, so every old row is recycled
			// before new ones are added.
			for (int i = 0; i < ll_guys.getChildCount(); i++) {
				view = (ViewGuyItem) ll_guys.getChildAt(i);
				view.recy();
			}

			ll_guys.removeAllViews();

			for (int i = 0; i < ret.length(); i++) {
				try {
					JSONObject obj = ret.getJSONObject(i);
					view = new ViewGuyItem(FragActivity.this, obj);
					ll_guys.addView(view);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class UserHeadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the author's head URL; a null result leaves iv_head unchanged.
			return Img.loadImageFromNetwork(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				iv_head.setImageBitmap(bitmap);
			}
		}
	}

}
