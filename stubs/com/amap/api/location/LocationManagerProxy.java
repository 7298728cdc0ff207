// Stand-in for AMap's location service (device location): the fix is Android's last known location
// ("lbs" is the network provider; GPS too while enabled), delivered once on the main thread unless
// removed first, with the city code of the nearest place in stubs/places.tsv (relative to the
// working directory; "" when the file cannot be read); error code 1 when there is no fix.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LocationManagerProxy {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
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

	/**
	 * minTime and minDistance are ignored and the fix is posted once; AMap uses them to keep
	 * sending updates.
	 */
	public void requestLocationData(final String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onLocationChanged(locate(provider));
			}
		});
	}

	// Drops a fix not yet delivered.
	public void removeUpdates(AMapLocationListener listener) {
		// The listener argument is ignored and every pending post from this proxy is dropped;
		// AMap's removeUpdates stops only that listener.
		handler.removeCallbacksAndMessages(null);
	}

	// Holds nothing beyond what removeUpdates drops.
	public void destroy() {}

	private AMapLocation locate(String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			fix = lm.getLastKnownLocation("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
			if (fix == null && gpsEnable) fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
		}
		return fix == null ? new AMapLocation(new Location(provider), "", 1) : new AMapLocation(fix, cityCode(fix), 0);
	}

	private static String cityCode(Location fix) {
		String code = "";
		float best = Float.MAX_VALUE;
		float[] d = new float[1];
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/places.tsv"))) {
				String[] f = line.split("\t");
				Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), Double.parseDouble(f[5]), Double.parseDouble(f[6]), d);
				if (d[0] < best) {
					best = d[0];
					code = f[4];
				}
			}
		} catch (IOException e) {
		}
		return code;
	}
}
