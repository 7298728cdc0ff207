/*
 * Builds the logged-in user's home screen: a header with name, fragment count and avatar, a switch
 * between a map and a grid of per-class tiles, and buttons to settings and messages. onCreateView
 * wires the views and the map, and the map's load callback starts MapPositionGetTask, which adds
 * one marker per fetched position and fits the camera around them. Each onResume starts two tasks:
 * one downloads the avatar and sets a blurred copy as the header background, and the other fetches
 * per-class counts, rebuilds the grid and refreshes the count text. The fragment forwards its own
 * lifecycle callbacks to the MapView, and tapping a marker or a tile opens MymemInClassActivity
 * with that class's details.
 */
package com.valvovo.memory.aty.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.ConfigActivity;
import com.valvovo.memory.aty.MsgActivity;
import com.valvovo.memory.aty.MymemInClassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.superview.CircleImageView;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewClassInUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 主界面-我的记忆碎片 fragment
 */

public class MainMymemFrag extends Fragment implements AMap.OnMarkerClickListener{
	private RadioGroup rg_switch;
	private LinearLayout ll_map, ll_frag, ll_colordance, ll_cover;
	private CircleImageView iv_head;
	private TextView tv_name, tv_fragct;
	private ImageButton btn_config, btn_msg;
	private GridLayout gl_class;
	private ScrollView sv_whole;
	/**
	 * Set by MapPositionGetTask.onPostExecute; stays null until the map has loaded and the fetch
	 * has returned.
	 */
	private List<Map<String, String>> all_pos; // 地图上的所有位置
	/**
	 * Kept so listeners, tasks and setMessageRed can reach child views and a Context;
	 * setMessageRed reads null as "view not created yet".
	 */
	private View view_to_return;
	
	// 地图
	public static AMap aMap;
	/**
	 * These are static, so every instance of this fragment shares the map objects and the latest
	 * onCreateView overwrites them.
	 */
	public static MapView mapView;
	public static MapFragment mapFrag;

			
	/**
	 * On create
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState){
        // 获得该Fragment的view
        view_to_return = inflater.inflate(R.layout.activity_main_mymem, container, false);
        
    	// 设置
    	btn_config = (ImageButton) view_to_return.findViewById(R.id.btn_config);
		btn_config.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(view_to_return.getContext(), ConfigActivity.class);
                 startActivity(intent);
			}
		});
		
		// 消息
		btn_msg = (ImageButton) view_to_return.findViewById(R.id.btn_msg);
		btn_msg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(view_to_return.getContext(), MsgActivity.class);
                 startActivity(intent);
			}
		});
		
		// 将两个碎片容器视图找出来
		ll_map = (LinearLayout) view_to_return.findViewById(R.id.ll_map);
		ll_frag = (LinearLayout) view_to_return.findViewById(R.id.ll_frag);
		// 上方切换按钮
		rg_switch = (RadioGroup) view_to_return.findViewById(R.id.rg_switch);
		//增加一个切换显示的监听
        rg_switch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
            	// Only one of the two containers is visible at a time; any other id leaves both
            	// unchanged.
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
            }
        });
        
        // 名字和个数
        tv_name = (TextView) view_to_return.findViewById(R.id.tv_name);
        // Shows the cached login values at once; onResume sets them again, and MyClassAsyncTask
        // later replaces the count with the server's sum.
        tv_name.setText(Login.name);
        tv_fragct = (TextView) view_to_return.findViewById(R.id.tv_fragct);
        tv_fragct.setText(Login.frag_ct + "个记忆碎片");

        // 头像
        iv_head = (CircleImageView) view_to_return.findViewById(R.id.iv_head);
        
        // 地图
        mapView = (MapView) view_to_return.findViewById(R.id.map);
        // The MapView needs onCreate with the saved state before getMap; onResume, onPause,
        // onSaveInstanceState and onDestroy below forward the rest of its lifecycle.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setOnMarkerClickListener(this);
        // 地图的UI设置
        UiSettings uisettings =  aMap.getUiSettings();
        uisettings.setRotateGesturesEnabled(false);
        uisettings.setScaleControlsEnabled(false);
        uisettings.setTiltGesturesEnabled(false);
        
        // Markers are fetched only once the map reports it has loaded, so this runs once per map
        // load and not on each resume.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				// 地图初始加载完成，第一时间加载所有坐标
				new MapPositionGetTask().execute(); 
			}
		});

        ll_colordance = (LinearLayout) view_to_return.findViewById(R.id.ll_colordance);
        ll_cover = (LinearLayout) view_to_return.findViewById(R.id.ll_cover);
        // 用户的记录
        gl_class = (GridLayout) view_to_return.findViewById(R.id.gl_class);
    	
		int wwidth = ENV.ENV_SCR_WIDTH;
		
		// 整个碎片容器宽高
		LinearLayout.LayoutParams lp_whole = (LinearLayout.LayoutParams) ll_frag.getLayoutParams();
		// Margins are 3.2% of screen width, e.g. a 750 px wide screen gives 24 px left, top and
		// bottom.
		lp_whole.leftMargin = (int) (wwidth * 0.032);
		lp_whole.topMargin  = (int) (wwidth * 0.032);
		lp_whole.bottomMargin  = (int) (wwidth * 0.032);
		ll_frag.setLayoutParams(lp_whole);

        return view_to_return;
    }
    
    /**
     * 当Activity重新回到前台时，重新加载该fragment，
     * 例如从设置界面回来
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Both tasks run on every resume, so coming back from settings reloads the avatar and
        // rebuilds the class grid.
        new MyAsyncTask().execute(Login.head);
        new MyClassAsyncTask().execute(Login.userid); // 获得该用户各类的照片
        
    	// 在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
    	Log.d("on resume(", "on resume");
    	mapView.onResume();
    	tv_name.setText(Login.name);
    	tv_fragct.setText(Login.frag_ct + "个记忆碎片");
    	
    	Login.UpdateLoginCache(view_to_return.getContext());
    }
    
    /**
     * Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 在activity执行onDestroy时执行, 实现地图生命周期管理
        mapView.onDestroy();
    }
    
    /**
     * Pause
     */
    @Override
    public void onPause() {
        super.onPause();
        /* 在activity执行onPause时执行
         * mapView.onPause() ，实现地图生命周期管理
         */
        mapView.onPause();
    }

    /* *
     * Save Instance
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 在activity执行onSaveInstanceState时执行，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }
	
	/**
	 * 地图上记忆碎片标记的点击监听
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// MapPositionGetTask stores the class name as the marker's object and the lemma name as
		// its title.
		String class_name = (String) marker.getObject();
		String lemma_name = marker.getTitle();
		
		boolean judge_to_return;
		
		Log.d("on marker click:", class_name + "_" + lemma_name);
		
		ClassMemory cm = ClassMemory.getClassByName(class_name);
		// Returning false for an unknown class leaves the click to the map's default marker
		// handling; returning true after starting the activity consumes it.
		if(cm == null){
			judge_to_return = false;
		}else{
			String class_color = cm.color;
			Log.d("on marker click:", class_name + "_" + lemma_name + "_" + class_color);
			Intent intent = new Intent(view_to_return.getContext(), MymemInClassActivity.class);
			intent.putExtra("class_name", class_name);
			intent.putExtra("class_color", class_color);
			intent.putExtra("class_img", cm.image);
			intent.putExtra("user_name", Login.name);
			intent.putExtra("user_id", Login.userid);
			intent.putExtra("lemma_name", lemma_name);
			startActivity(intent);
			judge_to_return = true;
		}
		
		return judge_to_return;
	}
	
	/**
	 * 在主页面中，设置消息上的红色提示
	 * @param ct消息提示数
	 */
	public void setMessageRed(int ct){
		// 活着时才设置
		if(view_to_return != null ){
			LinearLayout ll_msgct = (LinearLayout) view_to_return.findViewById(R.id.ll_msgct);
			TextView tv_msgct = (TextView) view_to_return.findViewById(R.id.tv_msgct);
			
			Log.d("set message red:", ct + "");
			
			// Badge rule: 0 hides it, 1 to 9 shows the digit, and 10 or more shows "...", e.g. 12
			// becomes "...".
			if(ct == 0){ // 消息提示数为0，则红色提示标识消失
				ll_msgct.setVisibility(View.GONE);
			} else if(ct < 10){ // 消息提示数小于10，正常显示数字提示
				ll_msgct.setVisibility(View.VISIBLE);
				tv_msgct.setText("" + ct);
			} else{ // 若消息提示数不小于10，显示...作提示
				ll_msgct.setVisibility(View.VISIBLE);
				tv_msgct.setText("...");
			}
		}
	}
	
	/** 
	 * 在地图上显示已获得的记忆碎片
	 */
	class MapPositionGetTask extends AsyncTask<String, Integer, List<Map<String, String>>> {
		
		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			
			// 该人的所有记忆碎片（位置）  getUserAllFrag
			return Frag.getUserAllFrag(Login.userid, "");
		}
		
		@Override
		protected void onPostExecute(List<Map<String, String>> ret) {
			// Runs on the UI thread, so markers can be added here; a null or empty result adds
			// nothing and leaves the camera where it is.
			all_pos = ret;
			
			if(ret != null && ret.size() != 0){
				for(int i = 0; i < all_pos.size(); i++){
					Map<String, String> a_map = all_pos.get(i);
					String lati = a_map.get("lati");
					String longi = a_map.get("longi");
					String class_name = a_map.get("class_name");
					String lemma_name = a_map.get("lemma_name");
					// Each entry must hold numeric lati and longi strings, because
					// Double.parseDouble throws otherwise.
					double lati_double = Double.parseDouble(lati);
					double longi_double = Double.parseDouble(longi);
					Marker amarker = aMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_in_map)));
					amarker.setPosition(new LatLng(lati_double, longi_double));
					amarker.setTitle(lemma_name);
					amarker.setObject(class_name); // class_name
				}
				// Fits the camera to the bounds of all returned positions with 200 px padding, so
				// every marker starts in view.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(Tools.getLatLngBounds(ret), 200);
				aMap.moveCamera(cameraUpdate);
			}
		}
	}
	
	/**
	 * 异步任务，更新主界面用户头像
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is Login.head, passed in from onResume.
			return Img.loadImageFromNetwork(params[0]);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(bitmap != null){
				// 显示到主界面头像视图中
				iv_head.setImageBitmap(bitmap);
				
				// 获得模糊化后的背景图
				Bitmap bg = Tools.convertToBlur(bitmap, view_to_return.getContext());
				if(bg != null){
					ll_colordance.setBackground(new BitmapDrawable(bg));
				}
			}
		}
	}
	
	/**
	 * 异步任务，获得用户的各类记忆碎片数，并显示在网格布局上
	 */
	class MyClassAsyncTask extends AsyncTask<String, Integer, JSONArray> {
		
		@Override
		protected JSONArray doInBackground(String... user) {
			
			// The URL is built from Login.userid as it stands when the background work runs.
			return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_USERCLASS + "?user_id=" + Login.userid);
		}
		
		@Override
		protected void onPostExecute(JSONArray json) {
			
			// 对类别进行排序
			JSONArray array = Tools.sortJsonArrByCount(json);
			
			// 判断是否找到记录，并显示信息给customView
			if(array == null || array.length() == 0){ // 没找到
				Log.d("load user classes:", "nothing found1");
			}else{ 
				
				// 将易 消失的临时的视图从视图层中去除
				gl_class.removeAllViews();
				
				int wwidth = ENV.ENV_SCR_WIDTH;
				
				Map<String, String> colors = new HashMap<String, String>();
				
				for (int i = 0; i < array.length(); i++) {
					ViewClassInUser viewClassInUser;
					try {
						
						int type;
						int col_width;
						// Index 0 and indices 1 to 2 get wide columns (341/750 of the screen) and
						// later indices get narrow ones (160/750), e.g. on a 1080 px screen that
						// is 491 px and 230 px.
						if(i == 0){
							type = 1;
							col_width = wwidth * 341 / 750;
						}else if(i <= 2){ // 2的情况
							type = 2;
							col_width = wwidth * 341 / 750;
						}else{ // 1*1的情况
							type = 3;
							col_width = wwidth * 160 / 750;
						}
						
						viewClassInUser = new ViewClassInUser(view_to_return.getContext(), 
								array.getJSONObject(i), col_width, type);
						
						gl_class.addView(viewClassInUser);
						// Keyed by color, so two classes with the same color keep only the later
						// count.
						colors.put(viewClassInUser.class_color, viewClassInUser.class_fragcount); // 以类颜色为键，类碎片数为值存入该map
						
						// 网格布局容器布局属性设置
						GridLayout.LayoutParams lp = (GridLayout.LayoutParams) viewClassInUser.getLayoutParams();
						
						// 边距
						lp.bottomMargin = (int) (wwidth * 0.02667);
						// The empty statement means tiles 1, 4, 6, 10, 14 and so on get no right
						// margin; every other tile gets 2.667% of the width, e.g. 20 px on 750 px.
						if(i == 1 || i == 4 || (i > 5 && i % 4 == 2));
						else lp.rightMargin = (int) (wwidth * 0.02667);
						
						// 设置占列
						if(i == 0){
							// Tile 0 takes a 2x2 block at the top left, tile 1 spans columns 2–3,
							// tile 2 spans columns 0–1, and tiles 3 and 4 sit in row 1 at columns
							// 2 and 3; later tiles keep their default specs.
							lp.columnSpec = GridLayout.spec(0, 2); // 从第0列开始，占用2列
							lp.rowSpec = GridLayout.spec(0, 2); // 从第0行开始，占用2行
							// The cover takes the top class's color with 0x55000000 added to the
							// parsed ARGB int, e.g. "#336699" parses to 0xFF336699 and the sum
							// wraps to 0x54336699.
							ll_cover.setBackgroundColor(0x55000000 + Color.parseColor(viewClassInUser.class_color));
						}else if(i == 1){
							lp.columnSpec = GridLayout.spec(2, 2);
						}else if(i == 2){
							lp.columnSpec = GridLayout.spec(0, 2);
						}else if(i == 3){
							lp.columnSpec = GridLayout.spec(2, 1);
							lp.rowSpec = GridLayout.spec(1, 1);
						}else if(i == 4){
							lp.columnSpec = GridLayout.spec(3, 1);
							lp.rowSpec = GridLayout.spec(1, 1);
						}
						 
						viewClassInUser.setLayoutParams(lp);
						
						// The listener reads the class fields from the clicked view itself, so
						// each tile opens its own class; unlike a marker click, no lemma_name
						// extra is sent.
						viewClassInUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(view_to_return.getContext(), MymemInClassActivity.class);
								intent.putExtra("class_name", ((ViewClassInUser) v).class_name);
								intent.putExtra("class_color", ((ViewClassInUser) v).class_color);
								intent.putExtra("class_img", ((ViewClassInUser) v).class_img);
								intent.putExtra("user_name", Login.name);
								intent.putExtra("user_id", Login.userid);
								startActivity(intent);
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d("user class err:", i + "");
					}

				}
				
				// A negative sum leaves the cached count and the label unchanged.
				int newct = Tools.getFragCountSum(array);
				if(newct >= 0){
					Login.frag_ct = newct + "";
					tv_fragct.setText(Login.frag_ct + "个记忆碎片");
				}
			}
		}
	}
}
