// Stand-in for AMap's CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		CameraUpdate c = new CameraUpdate();
		c.target = target;
		c.zoom = zoom;
		return c;
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		CameraUpdate c = new CameraUpdate();
		c.bounds = bounds;
		c.padding = padding;
		return c;
	}
}
