/*
 * Shows one user's memories in one category as a map with a marker per position and a scrollable
 * list of memory cards below it. The category name, colour and image, and the owner's id and name,
 * arrive as intent extras and are read once in onCreate; both background tasks and the share
 * dialog build their URLs from them. The list task starts straight away, but the map task starts
 * only after the map reports it has loaded, so the camera fit and markers run against a ready map.
 * The add button opens the create screen, and a success result from it is handed back to this
 * screen's caller.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewFragmentInMymemClass;
import com.valvovo.memory.wxapi.ShareUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MymemInClassActivity extends Activity implements AMap.OnMarkerClickListener {
	private MapView mapView;
	private AMap aMap;
	private String class_name;
	private String class_img;
	private ScrollView sv_main;
	private LinearLayout ll_main;
	private String user_id;
	private String user_name;
	/**
	 * Marker data from the last map task; stays null until that task finishes, and is set back to
	 * null when the request returns null.
	 */
	private List<Map<String, String>> all_pos;
	private TextView tv_covercity;
	private TextView tv_covercountry;
	private LinearLayout ll_textback;
	private ImageButton ibtn_add;
	/**
	 * Passed to Color.parseColor in onCreate, so it must be a colour string that parser accepts,
	 * such as "#RRGGBB"; a null or unparsable value throws there.
	 */
	private String class_color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymem_in_class);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		class_name = intent.getStringExtra("class_name");
		class_color = intent.getStringExtra("class_color");
		class_img = intent.getStringExtra("class_img");
		user_id = intent.getStringExtra("user_id");
		user_name = intent.getStringExtra("user_name");

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before getMap is used; the lifecycle
		// overrides further down forward the matching calls.
		mapView.onCreate(savedInstanceState);
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.setOnMarkerClickListener(this);

		UiSettings uisettings = aMap.getUiSettings();
		uisettings.setRotateGesturesEnabled(false);
		uisettings.setScaleControlsEnabled(false);
		uisettings.setTiltGesturesEnabled(false);

		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				new MapPositionGetTask().execute();
			}
		});

		// user_id must not be null here. Comparing it with the logged-in id picks the "my
		// memories" title or the one carrying the owner's name.
		if (user_id.equals(Login.userid)) {
			setTitle("我的记忆." + class_name);
		} else {
			setTitle(user_name + "的记忆." + class_name);
		}

		tv_covercity = (TextView) findViewById(R.id.tv_covercity);
		tv_covercountry = (TextView) findViewById(R.id.tv_covercountry);
		ll_textback = (LinearLayout) findViewById(R.id.ll_textback);
		ll_textback.setBackgroundColor(Color.parseColor(class_color));

		sv_main = (ScrollView) findViewById(R.id.sv_main);
		ll_main = (LinearLayout) findViewById(R.id.ll_main);

		new LoadMyFragTask().execute();

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_main.getLayoutParams();
		// Each margin is 4% of screen width. On a 1080 px screen that is 43 px per side, leaving
		// 994 px, which fits the 0.92-width cards (993 px) built in LoadMyFragTask.
		lp.setMargins((int) (ENV.ENV_SCR_WIDTH * 0.04),
				(int) (ENV.ENV_SCR_WIDTH * 0.04),
				(int) (ENV.ENV_SCR_WIDTH * 0.04),
				(int) (ENV.ENV_SCR_WIDTH * 0.04));
		ll_main.setLayoutParams(lp);

		ibtn_add = (ImageButton) findViewById(R.id.ibtn_add);
		ibtn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When nobody is logged in, the create screen is not opened; the main activity, if
				// ENV.MAINATY holds one, is switched to navigation item 1 instead.
				if (Login.iflogin) {
					Intent intent = new Intent(MymemInClassActivity.this,
							ChooseclassActivity.class);
					// Request code 0 is the value onActivityResult checks for.
					startActivityForResult(intent, 0);
				} else {
					if (ENV.MAINATY != null) {
						ENV.MAINATY.getActionBar().setSelectedNavigationItem(1);
					}
				}
			}
		});

		sv_main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The button is hidden only while move events arrive; down, up and any other
				// action show it again. Returning false leaves the event to the ScrollView so
				// scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 拖动
					ibtn_add.setVisibility(View.GONE);
				} else {
					ibtn_add.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_share) {
			new AlertDialog.Builder(MymemInClassActivity.this)
					.setTitle("分享")
					.setItems(new String[] { "发送给微信好友", "分享到微信朋友圈" },
							nClickListener).setPositiveButton("取消", null).show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both choices send the same title, text, link and image and differ only in the last argument,
	 * which equals the dialog item index. The text is the first card's frag_conntent cut by
	 * Tools.getStringRealCut with 50, or an empty string when the list has no cards. The cast
	 * assumes every child of ll_main is a ViewFragmentInMymemClass.
	 */
	private DialogInterface.OnClickListener nClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String content = "";
			if (ll_main.getChildCount() > 0) {
				ViewFragmentInMymemClass vfimc = (ViewFragmentInMymemClass) ll_main
						.getChildAt(0);
				content = vfimc.frag_conntent;
			}
			switch (which) {
			// The link carries user_id as is and the category through single-argument
			// URLEncoder.encode, which uses the platform default charset. The image URL is
			// class_img with "_100*100" appended.
			case 0:
				// content是首篇回忆的简介
				ShareUtil.share(
						MymemInClassActivity.this,
						user_name + "的足迹",
						Tools.getStringRealCut(content, 50),
						API.API_BASE + API.API_SHARE_USERCLASS + "?user_id="
								+ user_id + "&category=" + URLEncoder.encode(class_name),
						API.API_BASE_IMG + "/file/" + class_img + "_100*100",
						0);
				break;
			case 1:
				ShareUtil.share(
						MymemInClassActivity.this,
						user_name + "的足迹",
						Tools.getStringRealCut(content, 50),
						API.API_BASE + API.API_SHARE_USERCLASS + "?user_id="
								+ user_id + "&category=" + URLEncoder.encode(class_name),
						API.API_BASE_IMG + "/file/" + class_img + "_100*100",
						1);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lemma_actionbar, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// STAT_FRAGCREATEOK from the create screen is passed on to this activity's caller, and this
		// activity closes.
		if (requestCode == 0) {
			// 创建界面传回结果
			if (resultCode == API.STAT_FRAGCREATEOK) {
				setResult(API.STAT_FRAGCREATEOK);
				finish();
			}
		}
	}

	/**
	 * Reruns the list load. It returns "OK" as soon as the task is queued, before any result is
	 * known.
	 */
	public String loadMyFrag() {
		new LoadMyFragTask().execute();
		Log.d("father konw", "");
		return "OK";
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Returning true consumes the click, so the map's default marker-click handling does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return true;
	}

	/**
	 * 加载该类别下的回忆列表
	 */
	class LoadMyFragTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_USERFRAG + "?user_id="
					+ user_id + "&category="
					+ URLEncoder.encode(class_name));
		}

		@Override
		protected void onPostExecute(JSONArray ret) {
			// A null result leaves the current list untouched; otherwise all children are removed
			// first, so a reload through loadMyFrag does not duplicate cards.
			if (ret != null) {
				ll_main.removeAllViews();
				for (int i = 0; i < ret.length(); i++) {
					try {
						// 创建一条回忆的view
						ViewFragmentInMymemClass a_view = new ViewFragmentInMymemClass(
								MymemInClassActivity.this, null,
								ret.getJSONObject(i),
								(int) (ENV.ENV_SCR_WIDTH * 0.92));
						int j;
						// Looks for an earlier card with the same lemma_id. On a match the new
						// card hides its lemma name and goes right after that first match; with
						// none, j ends equal to the child count and the card is appended. Example:
						// cards A, B and a new A give j = 0, insert at 1, so the result is A, A
						// (no name), B.
						for (j = 0; j < ll_main.getChildCount(); j++) {
							ViewFragmentInMymemClass now_view = (ViewFragmentInMymemClass) ll_main
									.getChildAt(j);
							if (a_view.lemma_id.equals(now_view.lemma_id)) {
								a_view.tv_lemmaname.setVisibility(View.INVISIBLE);
								break;
							}
						}
						if (!user_id.equals(Login.userid)) {
							// INVISIBLE keeps the delete button's space, so other users' cards
							// keep the same layout.
							a_view.ibtn_delete.setVisibility(View.INVISIBLE);
						}
						if (j == ll_main.getChildCount()) {
							ll_main.addView(a_view, j);
						} else {
							ll_main.addView(a_view, j + 1);
						}
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) a_view
								.getLayoutParams();
						// Width is 92% of the screen and height is 0.62 of that. A 1080 px screen
						// gives 993 × 616 px.
						lp.width = (int) (ENV.ENV_SCR_WIDTH * 0.92);
						lp.height = (int) (ENV.ENV_SCR_WIDTH * 0.92 * 0.62);
						a_view.setLayoutParams(lp);
					} catch (JSONException e) {
						// A malformed entry is skipped and the remaining entries are still added.
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取用户在该类别的所有回忆
	 */
	class MapPositionGetTask extends
			AsyncTask<String, Integer, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			return Frag.getUserAllFrag(user_id,
					URLEncoder.encode(class_name));
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> ret) {
			// Stored before the null check, so a failed request also resets all_pos to null.
			all_pos = ret;
			if (ret == null) {
				return;
			}
			// Bounds are fitted only for a non-empty list, with 50 px of padding around them.
			if (ret.size() != 0) {
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngBounds(Tools.getLatLngBounds(ret), 50);
				aMap.moveCamera(cameraUpdate);
			}

			if (all_pos != null) {
				for (int i = 0; i < all_pos.size(); i++) {
					Map<String, String> a_map = all_pos.get(i);
					String lati = a_map.get("lati");
					String longi = a_map.get("longi");
					String class_name = a_map.get("class_name");
					String lemma_name = a_map.get("lemma_name");
					// Double.parseDouble throws on a missing or non-numeric value, and nothing in
					// this loop catches it.
					double lati_double = Double.parseDouble(lati);
					double longi_double = Double.parseDouble(longi);
					Marker amarker = aMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_in_map)));
					amarker.setPosition(new LatLng(lati_double, longi_double));
					amarker.setTitle(lemma_name);
					// Each marker holds the lemma name as its title and the category name as its
					// object. This local class_name shadows the field of the same name.
					amarker.setObject(class_name);
				}
			}
		}
	}
}
