// Stand-in for AMap's MapFragment; the app only declares a field of this type.
package com.amap.api.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {}
