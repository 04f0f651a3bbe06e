/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer that is not served anywhere).
 * It keeps the map state the app sets and lays out the app's views, and draws no map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
