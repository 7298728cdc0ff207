// Stand-in for AMap's UiSettings: the plain map stand-in has no gestures or controls to switch.
package com.amap.api.maps;

public class UiSettings {

	public void setRotateGesturesEnabled(boolean enabled) {}

	public void setScaleControlsEnabled(boolean enabled) {}

	public void setTiltGesturesEnabled(boolean enabled) {}
}
