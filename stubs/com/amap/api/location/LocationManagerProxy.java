// Stand-in for AMap's location service (device location): the fix is Android's last known location
// ("lbs" is the network provider; GPS too while enabled), delivered once on the main thread; the city
// code is that of the nearest place the POI stand-in knows within 50 km; error code 1 when there is no fix.
package com.amap.api.location;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;

public class LocationManagerProxy {

	private final Context context;
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		this.context = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(final String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onLocationChanged(locate(provider));
			}
		});
	}

	private AMapLocation locate(String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			fix = lm.getLastKnownLocation("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
			if (fix == null && gpsEnable) fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
		}
		if (fix == null) return new AMapLocation(new Location(provider), "", 1);
		String cityCode = "";
		PoiSearch search = new PoiSearch(context, new PoiSearch.Query("", "", ""));
		search.setBound(new PoiSearch.SearchBound(new LatLonPoint(fix.getLatitude(), fix.getLongitude()), 50000));
		try {
			List<PoiItem> near = search.searchPOI().getPois();
			if (!near.isEmpty()) cityCode = near.get(0).getCityCode();
		} catch (IOException e) {
		}
		return new AMapLocation(fix, cityCode, 0);
	}
}
