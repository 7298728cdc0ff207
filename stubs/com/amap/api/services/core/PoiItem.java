// Stand-in for AMap's PoiItem: one place found by the POI search stand-in.
package com.amap.api.services.core;

public class PoiItem {

	private final String title, snippet, adName, cityName, cityCode;
	private final LatLonPoint point;

	public PoiItem(String title, String snippet, String adName, String cityName, String cityCode, LatLonPoint point) {
		this.title = title;
		this.snippet = snippet;
		this.adName = adName;
		this.cityName = cityName;
		this.cityCode = cityCode;
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getAdName() {
		return adName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getCityCode() {
		return cityCode;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
