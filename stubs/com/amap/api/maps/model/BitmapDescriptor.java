// Stand-in for AMap's BitmapDescriptor (a marker picture); the map stand-in draws dots instead.
package com.amap.api.maps.model;

public class BitmapDescriptor {}
