// Stand-in for AMap's CameraUpdate: a target and zoom level, or bounds to fit with padding in px.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {

	LatLng target;
	float zoom;
	LatLngBounds bounds;
	int padding;
}
