// Stand-in for AMap's location fix: an Android Location with a city code and an error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final String cityCode;
	private final AMapLocException exception;

	public AMapLocation(Location location, String cityCode, int errorCode) {
		super(location);
		this.cityCode = cityCode;
		this.exception = new AMapLocException(errorCode);
	}

	public String getCityCode() {
		return cityCode;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
