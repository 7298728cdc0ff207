// Stand-in for AMap's MapView (a map renderer): a plain background with each marker drawn as a dot
// where the camera puts it; a tap on a dot goes to the marker click listener.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends View {

	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private boolean loaded;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		radius = 6 * getResources().getDisplayMetrics().density;
	}

	public AMap getMap() {
		return map;
	}

	/**
	 * These lifecycle calls do nothing here; AMap's MapView uses them to create, pause, save and
	 * free its map.
	 */
	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onDestroy() {}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The loaded callback fires on the first layout after a listener is set, not once map
		// tiles have loaded as in AMap.
		super.onLayout(changed, left, top, right, bottom);
		if (!loaded && map.loadedListener != null) {
			loaded = true;
			map.loadedListener.onMapLoaded();
		}
	}

	// Screen point {x, y} of a position under the camera, or null before any camera move.
	private float[] toScreen(LatLng p) {
		CameraUpdate c = map.camera;
		if (c == null || p == null) return null;
		int w = getWidth(), h = getHeight();
		double maxScale = 256 * Math.pow(2, 19) / 360, scale, lat, lng;
		if (c.bounds == null) {
			scale = 256 * Math.pow(2, c.zoom) / 360;
			lat = c.target.latitude;
			lng = c.target.longitude;
		} else {
			LatLng sw = c.bounds.southwest, ne = c.bounds.northeast;
			int pad = Math.min(c.padding, Math.min(w, h) / 4);
			scale = Math.min(maxScale, Math.min((w - 2 * pad) / (ne.longitude - sw.longitude), (h - 2 * pad) / (ne.latitude - sw.latitude)));
			lat = (sw.latitude + ne.latitude) / 2;
			lng = (sw.longitude + ne.longitude) / 2;
		}
		return new float[] { (float) (w / 2 + (p.longitude - lng) * scale), (float) (h / 2 - (p.latitude - lat) * scale) };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 236, 224));
		for (Marker m : map.markers) {
			float[] xy = toScreen(m.getPosition());
			if (xy != null) canvas.drawCircle(xy[0], xy[1], radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
			for (int i = map.markers.size() - 1; i >= 0; i--) {
				float[] xy = toScreen(map.markers.get(i).getPosition());
				if (xy != null && Math.hypot(xy[0] - ev.getX(), xy[1] - ev.getY()) <= 2 * radius) {
					map.markerClickListener.onMarkerClick(map.markers.get(i));
					break;
				}
			}
		}
		return true;
	}
}
