/*
 * Lets the user pick a place and hands it back to the activity that started this one. onCreate
 * asks AMap for a network location fix. When onLocationChanged receives it, searchPoisAndWriteList
 * runs an asynchronous POI search within 10 km of the fix and fills lv_pos through PoiArrAdapter.
 * A keyword submitted in the action-bar SearchView instead searches across the city held in
 * citycode, which the location callback sets. Tapping a row reads back the six strings the adapter
 * wrote into it and returns them as extras with RESULT_OK.
 */
package com.valvovo.memory.aty.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valvovo.memory.R;

import java.util.List;

public class ChooseposActivity extends Activity implements AMapLocationListener{

	/**
	 * Created in onCreate and released in onDestroy after its updates are removed.
	 */
	private LocationManagerProxy mLocationManagerProxy;
	// The city of the location fix; "010" until a fix arrives.
	private String citycode = "010";

	private ListView lv_pos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_choosepos);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setTitle("选择地点");
		
		//定位自己
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// The -1 interval asks AMap for a one-off fix rather than periodic updates, delivered to
		// this activity's onLocationChanged.
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
		// GPS is switched off, so the fix comes from network positioning only.
		mLocationManagerProxy.setGpsEnable(false);
		
		//获取View
		lv_pos = (ListView) this.findViewById(R.id.lv_pos);
		
		lv_pos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The values come from the row's TextViews, not from the PoiItem, so they are
				// exactly the strings PoiArrAdapter.getView wrote, coordinates included; the view
				// ids read here must match the ones getView fills.
				String pos_name = ((TextView)arg1.findViewById(R.id.tv_posname)).getText().toString();
				String pos_addr = ((TextView)arg1.findViewById(R.id.tv_posaddr)).getText().toString();
				String city = ((TextView)arg1.findViewById(R.id.tv_cityname)).getText().toString();
				String citycode = ((TextView)arg1.findViewById(R.id.tv_citycode)).getText().toString();
				String lati = ((TextView)arg1.findViewById(R.id.tv_lati)).getText().toString();
				String longi = ((TextView)arg1.findViewById(R.id.tv_longi)).getText().toString();
				
				// The launching intent is reused as the result carrier, so any extras it already
				// held travel back alongside the six added here.
				Intent intent = ChooseposActivity.this.getIntent();
				intent.putExtra("pos_name", pos_name);
				intent.putExtra("pos_addr", pos_addr);
				intent.putExtra("city", city);
				intent.putExtra("citycode", citycode);
				intent.putExtra("lati", lati);
				intent.putExtra("longi", longi);
				
				// RESULT_OK is the only code CreateActivity accepts.
				ChooseposActivity.this.setResult(RESULT_OK,intent);
				ChooseposActivity.this.finish();
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.menu_poschoose_topsearch, menu);
	    // The listener is attached each time the menu is created, and only a submitted query
	    // starts a search.
	    SearchView sv = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String arg0) {
				// Returning false leaves typing unhandled, so no search runs until the query is
				// submitted.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String keyword) {
	    		// A keyword search uses the fix's city code and 0,0 coordinates, so it is not
	    		// bounded by distance.
	    		searchPoisAndWriteList(keyword,citycode,0,0);
				// Returning false lets the SearchView carry out its default submit handling after
				// the search has been started.
				return false;
			}
        });
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing this listener before destroying the proxy undoes the request made in onCreate.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		switch(item.getItemId()){
	    	// The up arrow enabled in onCreate finishes without setResult, so the caller receives
	    	// RESULT_CANCELED and keeps whatever place it had.
	    	case android.R.id.home:
	    		this.finish();
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return result;
	}
	
	
	public PoiSearch poiSearch = null;
	/**
	 * Builds one query for the first page of up to 100 results in the given city, optionally
	 * bounded around lati and longi, and starts it asynchronously; each successful search replaces
	 * the list's adapter, so only its own hits are shown.
	 */
	private void searchPoisAndWriteList(String keyword,String citycode,final double lati, final double longi) {
		PoiSearch.Query query = new PoiSearch.Query(keyword, "", citycode);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示城市区号或者城市名
		query.setPageSize(100);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页
        PoiSearch poiSearch = new PoiSearch(this, query);
    	// Exactly 0,0 means no bound; any call with a nonzero latitude or longitude, such as the
    	// one from a location fix, gets a circle of radius 10000 m around that point.
    	if (lati != 0 || longi != 0) {
    		//是位置查询，在位置周围10公里内查询
			poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lati, longi), 10000));
		}
        
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
        	@Override
			public void onPoiSearched(PoiResult result, int rCode) {
        		Log.d("in 高德地图 search:", "rCode is "+rCode);
        		// Only result code 0 with a non-null result and query counts as success.
        		if ((rCode == 0) && (result != null)&& (result.getQuery() != null)) {// 搜索poi的结果
        			List<PoiItem> poiItems = result.getPois();// 取得第一页的poiitem数据，页数从数字0开始
        			// This loop only logs each hit; the list itself is filled by the adapter
        			// below.
        			for (int i=0;i<poiItems.size();i++) {
        				PoiItem po = poiItems.get(i);
        				Log.d("附近的位置"+i, po.getAdName()+"_"+po.getCityName()+"_"+po.getTitle()+"_"+po.getSnippet());
        			}
        			//写入到Activity中
        			lv_pos.setAdapter(new PoiArrAdapter(ChooseposActivity.this, R.layout.item_pos_item, poiItems));
        		} else{
            		//无结果 退出
            		Toast.makeText(ChooseposActivity.this, "未查询到位置信息~", Toast.LENGTH_SHORT).show();
        			// On failure the adapter is left unchanged, so the list keeps showing the
        			// previous search's results, if any.
        			return ;
        		}
			}
            
        	@Override
			public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
			}
        });
        // Returns at once; results arrive later through onPoiSearched.
        poiSearch.searchPOIAsyn();// 异步搜索

	}
	
	/**
	 * Renders each PoiItem into six TextViews of the row layout, which the click handler in
	 * onCreate later reads back.
	 */
	class PoiArrAdapter extends ArrayAdapter<PoiItem>{
		int resid;
		List<PoiItem> arr = null;
		public PoiArrAdapter(Context context, int resource,List<PoiItem> objects) {
			super(context, resource, objects);
			this.resid = resource;
			this.arr = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoiItem poi = arr.get(position);
			String name = poi.getTitle();
			String addr = poi.getSnippet();
			String city = poi.getCityName();
			String citycode = poi.getCityCode();
			// Coordinates become text by string concatenation, e.g. latitude 39.9 gives "39.9",
			// and reach the caller as strings.
			String lati = poi.getLatLonPoint().getLatitude()+"";
			String longi = poi.getLatLonPoint().getLongitude()+"";
			
			LinearLayout llLayout;
	        // A new row inflates the layout into a fresh LinearLayout wrapper; a recycled row is
	        // reused as it is.
	        if (convertView == null) {
	        	llLayout = new LinearLayout(getContext());
	            LayoutInflater inflater = 
	            		(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            inflater.inflate(resid, llLayout, true);
	       }else {
	    	   // The cast holds because every row this adapter creates is such a wrapper.
	    	   llLayout = (LinearLayout)convertView;
	       }
		
	       ((TextView)llLayout.findViewById(R.id.tv_posname)).setText(name);
	       ((TextView)llLayout.findViewById(R.id.tv_posaddr)).setText(addr);
	       ((TextView)llLayout.findViewById(R.id.tv_cityname)).setText(city);
	       ((TextView)llLayout.findViewById(R.id.tv_citycode)).setText(citycode);
	       ((TextView)llLayout.findViewById(R.id.tv_lati)).setText(lati);
	       ((TextView)llLayout.findViewById(R.id.tv_longi)).setText(longi);
	       return llLayout;
		}
	}

	/**
	 * These four callbacks from the platform location listener interface are left empty; only the
	 * AMapLocation overload below acts.
	 */
	@Override
	public void onLocationChanged(Location arg0) {}
	@Override
	public void onProviderDisabled(String arg0) {}
	@Override
	public void onProviderEnabled(String arg0) {}
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null){
			// Only a fix with error code 0 updates citycode and starts the nearby search with the
			// fix's coordinates; a failed fix changes nothing.
			if ((amapLocation.getAMapException().getErrorCode() == 0)) {
				//搜索到了定位信息，根据定位的位置加载周边地点信息
				citycode = amapLocation.getCityCode();
				searchPoisAndWriteList("", amapLocation.getCityCode(),amapLocation.getLatitude(),amapLocation.getLongitude());
			}
		}
	}
}
