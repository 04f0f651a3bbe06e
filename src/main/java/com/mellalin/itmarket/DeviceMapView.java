/*
 * Map screen showing one device's last reported position. onCreate reads a MyDeviceItem from the
 * MY_DEVICE intent extra, clears the map's overlays and adds the map type selector overlay. When
 * the item has a location, it adds a marker with the device name and last scan time, opens its
 * balloon, and centres the map on it at zoom 18.
 */
package com.mellalin.itmarket;

import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class DeviceMapView extends MapActivity {

	public static final String MY_DEVICE = "MyDevice";

	GeoPoint geoPoint;
	MapView mapView;
	MapController mapController;
	List<Overlay> listOfOverlays;

	@Override
	// This method initializes the mapview and controller and makes necessary
	// arrangements
	// to display the overlays at correct positions
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras with the item under MY_DEVICE; without a
		// location, only the selector overlay is shown.
		Bundle extras = this.getIntent().getExtras();
		MyDeviceItem myDeviceItem = (MyDeviceItem) extras
				.getSerializable(MY_DEVICE);
		setContentView(R.layout.devicemap);// access the layout for the map
		mapView = (MapView) findViewById(R.id.devicemap);

		mapView.setBuiltInZoomControls(true);

		mapController = mapView.getController();
		mapView.setSatellite(false);
		mapView.setStreetView(true);
		List<Overlay> listOfOverlays = mapView.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(new MyDevicesMapTypeSelectorOverlay(mapView, this));
		if (myDeviceItem!=null && myDeviceItem.getLocation() != null) {
			MyDeviceOverlay myDeviceOverlay = new MyDeviceOverlay(
					this.getResources().getDrawable(R.drawable.marker2),
					mapView);
			// GeoPoint takes integer microdegrees, so a latitude of 48.858 becomes 48,858,000.
			GeoPoint geopoint = new GeoPoint(
					(int) (myDeviceItem.getLocation().getLatitude() * 1e6),
					(int) (myDeviceItem.getLocation().getLongitude() * 1e6));
			Log.i("DeviceMpaView ", "lastTime =" + myDeviceItem.getLastScanTime());
			OverlayItem overlayItem = new OverlayItem(geopoint, myDeviceItem.getDeviceName(),
					"("+getResources().getString(R.string.device_Lastupdated_time)+":" + myDeviceItem.getLastScanTime() + ")");
			myDeviceOverlay.addOverlay(overlayItem);
			listOfOverlays.add(myDeviceOverlay);
			myDeviceOverlay.createAndDisplayBalloonOverlay();
			mapController.animateTo(geopoint);
			mapController.setZoom(18);
		}
	}

	/**
	 * No route is drawn, so MapActivity is told false.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
