// Stand-in for AMap's map controller: keeps the camera, markers and listeners its MapView draws
// and calls.
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	OnMarkerClickListener markerClickListener;
	OnMapLoadedListener loadedListener;

	AMap(MapView view) {
		this.view = view;
	}

	/**
	 * The type is ignored here; AMap switches how the map is rendered.
	 */
	public void setMapType(int type) {}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		loadedListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		view.invalidate();
	}

	/**
	 * The options are ignored, so the marker starts with no position or title; AMap copies these
	 * from the options.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(view);
		markers.add(m);
		view.invalidate();
		return m;
	}
}
