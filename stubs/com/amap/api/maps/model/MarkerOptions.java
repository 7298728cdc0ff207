// Stand-in for AMap's MarkerOptions; the map stand-in draws every marker as a dot, so the icon is not kept.
package com.amap.api.maps.model;

public class MarkerOptions {

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
