/*
 * Shows another user's profile: name, fragment count, avatar with a blurred copy as header
 * background, a grid of that user's classes, and a map with one marker per fragment, plus sending
 * the user a message and sharing the profile to WeChat. onCreate reads the user's fields from the
 * launching Intent and wires the views. onResume starts the avatar, class-grid and latest-fragment
 * tasks every time the screen returns, while the map task runs once the map reports it has loaded.
 * Class tiles and map markers both open MymemInClassActivity with the class and this user's id and
 * name. The activity forwards its lifecycle calls to the MapView.
 */
package com.valvovo.memory.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Msg;
import com.valvovo.memory.superview.CircleImageView;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewClassInUser;
import com.valvovo.memory.wxapi.ShareUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GuyActivity extends Activity implements AMap.OnMarkerClickListener{
	private MapView mapView = null;
	private AMap aMap = null;
	private ScrollView sv_whole;
	private ImageButton ibtn_add;
	private CircleImageView iv_head;
	private LinearLayout ll_colordance, ll_cover,ll_map,ll_frag;
	private GridLayout gl_class;
	/**
	 * Fragment records from MapPositionGetTask, each read through the "lati", "longi",
	 * "class_name" and "lemma_name" keys; null until that task finishes.
	 */
	private List<Map<String,String>>all_pos;
	private ImageButton btn_config;
	/**
	 * All four come from the launching Intent's extras in onCreate; user_id is the key for every
	 * network request on this screen.
	 */
	private String user_id=null, user_name=null, user_head=null, user_frag_count=null;
	private Button btn_msg; private EditText et_msg; 
	private RadioGroup rg_switch;
	private TextView tv_name,tv_fragct;
	/**
	 * Starts empty, so sharing before GetLatestFragContentTask finishes sends an empty
	 * description.
	 */
	private String latest_frag_content = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guy);
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
		Intent guy_intent = this.getIntent();
		user_id = guy_intent.getStringExtra("userid");
		user_name = guy_intent.getStringExtra("user_name");
		user_head = guy_intent.getStringExtra("user_head");
		user_frag_count = guy_intent.getStringExtra("user_frag_count");
		actionBar.setTitle("用户详情 - " + user_name);
		
		btn_msg = (Button)findViewById(R.id.btn_msg);
		btn_msg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Compares the shown user with the logged-in Login.userid so a user cannot message
				// themselves.
				if(user_id.equals(Login.userid)){
					Toast.makeText(GuyActivity.this, "不能给自己发消息！", Toast.LENGTH_SHORT).show();
				} else{
					// A new EditText is built for each dialog and kept in the field so the send
					// button's listener reads the text typed in this dialog.
					GuyActivity.this.et_msg = new EditText(GuyActivity.this);
					new AlertDialog.Builder(GuyActivity.this)
					.setTitle("发送消息给 "+user_name).setIcon(android.R.drawable.ic_dialog_info)
					.setView(GuyActivity.this.et_msg).setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String m = GuyActivity.this.et_msg.getText().toString().trim();
						// trim strips surrounding whitespace, so a message of only spaces counts
						// as empty and is refused.
						if (m != null && m.length() > 0) {
							new SendMsgTask().execute(m);
						} else {
							Toast.makeText(GuyActivity.this, "消息不能为空！", Toast.LENGTH_SHORT).show();
						}

					}}).setNegativeButton("取消", null).show();//dlg
					// The field is sized after show(); its height is a quarter of the screen
					// height, e.g. 480px on a 1920px-high screen.
					GuyActivity.this.et_msg.setHeight((int) (ENV.ENV_SCR_HEIGHT * 0.25));
					GuyActivity.this.et_msg.setGravity(Gravity.TOP | Gravity.LEFT);
					GuyActivity.this.et_msg.setHint("请输入消息内容~");
				}
			}});
		
		ll_map = (LinearLayout)findViewById(R.id.ll_map);
		ll_frag = (LinearLayout)findViewById(R.id.ll_frag);
		rg_switch = (RadioGroup)findViewById(R.id.rg_switch);
		rg_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Exactly one of the fragment panel and the map panel is visible after each
				// switch.
				switch(checkedId){
				case R.id.rb_frag:
					ll_map.setVisibility(View.GONE);
					ll_frag.setVisibility(View.VISIBLE);
					break;
				case R.id.rb_map:
					ll_frag.setVisibility(View.GONE);
					ll_map.setVisibility(View.VISIBLE);
					break;
				}
			}});
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_name.setText(user_name);
		tv_fragct = (TextView)findViewById(R.id.tv_fragct);
		tv_fragct.setText(user_frag_count+"个记忆碎片");
		
		iv_head = (CircleImageView)findViewById(R.id.iv_head);
		
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get the activity's saved state here before getMap is used.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.setOnMarkerClickListener(this);
		
		UiSettings uisettings = aMap.getUiSettings();
		uisettings.setRotateGesturesEnabled(false);
		uisettings.setScaleControlsEnabled(false);
		uisettings.setTiltGesturesEnabled(false);
		
		// Positions are fetched only after the map has loaded, so the camera fit in
		// MapPositionGetTask runs against a ready map.
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				new MapPositionGetTask().execute();
			}
		});
		
		ll_colordance = (LinearLayout)findViewById(R.id.ll_colordance);
		ll_cover = (LinearLayout)findViewById(R.id.ll_cover);
		gl_class = (GridLayout)findViewById(R.id.gl_class);
		
		//布局设置
		int wwidth = ENV.ENV_SCR_WIDTH;
		// Margins are 3.2% of screen width, e.g. 34px on the left, top and bottom for a
		// 1080px-wide screen.
		LinearLayout.LayoutParams lp_whole = (LinearLayout.LayoutParams) ll_frag.getLayoutParams();
		lp_whole.leftMargin = (int) (wwidth*0.032);
		lp_whole.topMargin = (int) (wwidth*0.032);
		lp_whole.bottomMargin = (int) (wwidth*0.032);
		ll_frag.setLayoutParams(lp_whole);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Started on every onResume, so coming back to this screen reloads the avatar, the class
		// grid and the latest fragment text.
		new MyAsyncTask().execute(user_head);//利用子线程，下载头像图片，并显示
		new MyClassAsyncTask().execute(user_id);
		new GetLatestFragContentTask().execute(user_id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lemma_actionbar, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} 
		else if (item.getItemId() == R.id.action_share){
			// The chosen item's index goes to nClickListener; afterwards the method still falls
			// through to super's result.
			new AlertDialog.Builder(this).setTitle("分享")
            .setItems(new String[] {"发送给微信好友", "分享到微信朋友圈" }, nClickListener)
            .setPositiveButton("取消", null).show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Item 0 shares to a WeChat friend and item 1 to Moments; that index is passed as
	 * ShareUtil.share's last argument, and the link is the share-user API path with this user's id
	 * as a query parameter.
	 */
	private DialogInterface.OnClickListener nClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case 0: //发送给微信好友
                    Toast.makeText(GuyActivity.this, "share", Toast.LENGTH_SHORT).show();
                    ShareUtil.share(GuyActivity.this, user_name+"的记忆碎片", latest_frag_content, API.API_BASE + API.API_SHARE_USER + "?user_id="+user_id, user_head, 0);
                    break;
                case 1: //分享到微信朋友圈
                	ShareUtil.share(GuyActivity.this, user_name+"的记忆碎片", latest_frag_content, API.API_BASE + API.API_SHARE_USER + "?user_id="+user_id, user_head, 1);
                    break;
                default:
                    break;
            }
        }
    };
	class GetLatestFragContentTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... uid) {
			// Only the first argument is used as the user id.
			return Frag.getLatestFragContent(uid[0]);
		}
		@Override
		protected void onPostExecute(String ret) {
			latest_frag_content = ret;
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// The marker's object holds the class name and its title the lemma name, both set in
		// MapPositionGetTask.
		String class_name_lemma_name = (String)marker.getObject();
		String lemma_name = marker.getTitle();
		
		Log.d("on marker click:", class_name_lemma_name+"_"+lemma_name);
		ClassMemory cm = ClassMemory.getClassByName(class_name_lemma_name);
		// Returning false for an unknown class leaves the tap to the map's default marker
		// handling.
		if(cm==null){
			return false;
		} else{
			String class_color = cm.color;
			Log.d("on marker click:",class_name_lemma_name+"_"+lemma_name+"_"+class_color);
			Intent intent = new Intent(GuyActivity.this, MymemInClassActivity.class);
			intent.putExtra("class_name", class_name_lemma_name);
			intent.putExtra("class_color", class_color);
			intent.putExtra("class_img", cm.image);
			intent.putExtra("user_id", user_id);
			intent.putExtra("user_name", user_name);
			intent.putExtra("lemma_name", lemma_name);
			GuyActivity.this.startActivity(intent);
			return true;
		}
	}
	
	//在onPause中同样调用mapView.onPause();
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	//在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState(outState)，保存地图当前的状态
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	//在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	/**
	 * The String arguments are not read; the task uses the activity's user_id and an empty second
	 * argument to fetch all of the user's fragments.
	 */
	class MapPositionGetTask extends AsyncTask<String,Integer,List<Map<String,String>>>{
		@Override
		protected List<Map<String, String>> doInBackground(String... user_id) {
			return Frag.getUserAllFrag(GuyActivity.this.user_id, "");
		}
		@Override
		protected void onPostExecute(List<Map<String, String>> ret) {
			all_pos = ret;
			// A null or empty result leaves the camera and markers untouched; otherwise the camera
			// fits the bounds that Tools computes from all positions, with 50px padding.
			if(ret!=null && ret.size()!=0){
				LatLngBounds llb = Tools.getLatLngBounds(ret);
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(llb, 50); //许多修改地图视图方法的基类（接口），指定这些类型变量并返回
				aMap.moveCamera(cameraUpdate); //设置最佳显示范围
				Marker amarker;
				if(all_pos!=null){
					Map<String, String> a_map;
					for(int i=0;i<all_pos.size();i++){
						a_map = all_pos.get(i);
						String lati = a_map.get("lati");
						String longi = a_map.get("longi");
						String class_name = a_map.get("class_name");
						String lemma_name = a_map.get("lemma_name");
						// A missing or non-numeric coordinate makes parseDouble throw, and nothing
						// here catches it.
						double lati_double = Double.parseDouble(lati);
						double longi_double = Double.parseDouble(longi);
						amarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
								.fromResource(R.drawable.marker_in_map)));
						amarker.setPosition(new LatLng(lati_double, longi_double));
						amarker.setTitle(lemma_name);
						// The class name is stored as the marker's object so onMarkerClick can
						// look the class up again.
						amarker.setObject(class_name);
					}//for
				}//if all_pos
			}
		}//onPostExecute
	}//地图数据获取类
	
	//存放网络头像异步任务
	//三个参数，第一个Params，启动任务执行的输入参数，比如HTTP请求的URL。第二个Progress，后台任务执行的百分比。第三个Result，后台执行任务最终返回的结果类型
	class MyAsyncTask extends AsyncTask<String,Integer,Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
			return Img.loadImageFromNetwork(params[0]);
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download leaves the default avatar and background; the blurred copy is
			// applied only if the blur returns a bitmap.
			if(result!=null){
				iv_head.setImageBitmap(result);
				Bitmap bg = Tools.convertToBlur(result, GuyActivity.this);
				if(bg!=null){
					ll_colordance.setBackground(new BitmapDrawable(bg));
				}
			}
		}
	}//头像加载类
	
	class MyClassAsyncTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... user) {
			String url = API.API_BASE + API.API_USERCLASS + "?user_id="+user[0];
			return HttpReq.getJsonArrayFromUrl(url);
		}
		
		@Override
		protected void onPostExecute(JSONArray json) {
			// A null or empty answer keeps the previous grid; otherwise the grid is cleared first
			// so repeated onResume calls do not stack duplicate tiles.
			if(json==null || json.length()==0){
				Log.d("load user classes:", "nothing found1");
			} else {
				gl_class.removeAllViews();
				int wwidth = ENV.ENV_SCR_WIDTH;
				ViewClassInUser viewClassInUser;
				Map<String, String> colors = new HashMap<String, String>();
				for(int i=0; i<json.length(); i++) {
					try {
						int size, width;
						// Tile 0 gets size 1 and tiles 1–2 size 2, all at 341/750 of screen width;
						// later tiles get size 3 at 160/750. On a 1080px screen that is 491px and
						// 230px.
						if(i==0){
							size = 1;
							width = wwidth*341/750;
						} else if(i<=2){
							size = 2;
							width = wwidth*341/750;
						} else{
							size = 3;
							width = wwidth*160/750;
						}
						viewClassInUser = new ViewClassInUser(GuyActivity.this, json.getJSONObject(i), width, size);
						gl_class.addView(viewClassInUser);
						colors.put(viewClassInUser.class_color, viewClassInUser.class_fragcount);
						GridLayout.LayoutParams lp = (GridLayout.LayoutParams) viewClassInUser.getLayoutParams();
						lp.bottomMargin = (int) (wwidth*0.02667);
						// Every tile gets a right margin except tiles 1 and 4, and tiles after 5
						// whose index mod 4 is 2 (6, 10, 14…).
						if (i!=1 && i!=4 && (i<=5 || ((i%4)!=2))){
							lp.rightMargin = (int) (wwidth*0.02667);
						}
						// Tile 0 spans columns 0–1 and rows 0–1, tile 1 columns 2–3, tile 2
						// columns 0–1, and tiles 3 and 4 take columns 2 and 3 of row 1; later
						// tiles use GridLayout's automatic placement.
						if(i==0){
							lp.columnSpec = GridLayout.spec(0, 2);
							lp.rowSpec = GridLayout.spec(0, 2);
							// For a six-digit color such as #3366CC, parseColor gives 0xFF3366CC
							// and the int sum wraps to 0x543366CC, a partly transparent tint of
							// the first class's color.
							ll_cover.setBackgroundColor(0x55000000+Color.parseColor(viewClassInUser.class_color));
						} else if(i==1){
							lp.columnSpec = GridLayout.spec(2, 2);
						} else if(i==2){
							lp.columnSpec = GridLayout.spec(0, 2);
						} else if(i==3){
							lp.columnSpec = GridLayout.spec(2, 1);
							lp.rowSpec = GridLayout.spec(1, 1);
						} else if(i==4){
							lp.columnSpec = GridLayout.spec(3, 1);
							lp.rowSpec = GridLayout.spec(1, 1);
						}
						viewClassInUser.setLayoutParams(lp);
						// The listener reads the class fields from the clicked view, so one
						// listener serves each tile.
						viewClassInUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(GuyActivity.this, MymemInClassActivity.class);
								intent.putExtra("class_name", ((ViewClassInUser)view).class_name);
								intent.putExtra("class_color", ((ViewClassInUser)view).class_color);
								intent.putExtra("class_img", ((ViewClassInUser)view).class_img);
								intent.putExtra("user_id", user_id);
								intent.putExtra("user_name", user_name);
								GuyActivity.this.startActivity(intent);
							}
						});
					}catch(JSONException e){
						e.printStackTrace();
						Log.d("user class err:", i+"");
					}
				}//for
			}//else
		}//onPostExecute
	}//load user classes task
	
	class SendMsgTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... msg) {
			// The message is sent with the logged-in user's Login.token to this profile's user_id.
			return Msg.SendMsg(Login.token, GuyActivity.this.user_id, msg[0]);
		}
		@Override
		protected void onPostExecute(Boolean ret) {
			// A true result shows the success toast and any other result shows the failure toast.
			if(ret==true){
				Toast.makeText(GuyActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
			} else{
				Toast.makeText(GuyActivity.this, "发送失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
