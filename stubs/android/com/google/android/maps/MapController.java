/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer that is not served anywhere).
 * It keeps the map state the app sets and lays out the app's views, and draws no map tiles.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves the centre at once; nothing is animated. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
