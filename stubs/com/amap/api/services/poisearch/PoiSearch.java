// Stand-in for AMap's POI search (a place server): searches the file stubs/places.tsv (relative to
// the working directory; columns name, address, district, city, city code, lat, lng) for the keyword
// in name or address, within the bound (nearest first) or else in the query's city (name or code).
// Results arrive on the main thread with rCode 0, or rCode 1 when the file cannot be read.
package com.amap.api.services.poisearch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

/**
 * The type argument is dropped, so no category filter applies, unlike AMap, where it limits
 * results to POI types.
 */
public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);
		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String keyword, city;
		private int pageSize = 20, pageNum;

		public Query(String keyword, String type, String city) {
			this.keyword = keyword;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radius;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}
	}

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		// The file is read and searched inside the posted task, so on the main thread, whereas
		// AMap searches in the background and only delivers the result on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PoiResult result;
				try {
					result = searchPOI();
				} catch (IOException e) {
					listener.onPoiSearched(null, 1);
					return;
				}
				listener.onPoiSearched(result, 0);
			}
		});
	}

	private PoiResult searchPOI() throws IOException {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		for (String line : Files.readAllLines(Paths.get("stubs/places.tsv"))) {
			String[] f = line.split("\t");
			PoiItem p = new PoiItem(f[0], f[1], f[2], f[3], f[4], new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6])));
			boolean inArea = bound == null ? query.city.equals(f[3]) || query.city.equals(f[4]) : distance(p) <= bound.radius;
			if (inArea && (f[0].contains(query.keyword) || f[1].contains(query.keyword))) found.add(p);
		}
		if (bound != null) Collections.sort(found, new Comparator<PoiItem>() {
			public int compare(PoiItem a, PoiItem b) {
				return Double.compare(distance(a), distance(b));
			}
		});
		int from = Math.min(found.size(), query.pageNum * query.pageSize);
		return new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
	}

	// Haversine distance in metres from the bound's centre.
	private double distance(PoiItem p) {
		LatLonPoint a = bound.center, b = p.getLatLonPoint();
		double h = Math.pow(Math.sin(Math.toRadians(b.getLatitude() - a.getLatitude()) / 2), 2)
				+ Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
				* Math.pow(Math.sin(Math.toRadians(b.getLongitude() - a.getLongitude()) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
