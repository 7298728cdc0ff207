// Stand-in for AMap's PoiItemDetail; the POI search stand-in never runs a detail search.
package com.amap.api.services.poisearch;

public class PoiItemDetail {}
