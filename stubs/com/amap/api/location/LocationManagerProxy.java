// Stand-in for AMap's location service (device location): the fix is Android's last known location
// ("lbs" is the network provider; GPS too while enabled), delivered once on the main thread, with no
// city code; error code 1 when there is no fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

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
		return fix == null ? new AMapLocation(new Location(provider), "", 1) : new AMapLocation(fix, "", 0);
	}
}
