// Stand-in for AMap's Marker: a position, title and attached object on the plain map stand-in.
package com.amap.api.maps.model;

import android.view.View;

public class Marker {

	private final View mapView;
	private LatLng position;
	private String title;
	private Object object;

	public Marker(View mapView) {
		this.mapView = mapView;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		mapView.invalidate();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
