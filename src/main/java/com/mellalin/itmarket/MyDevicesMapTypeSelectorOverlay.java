/*
 * Adds a fixed control panel on top of the map when constructed. Its buttons switch the map
 * between street and satellite views, and one closes the activity. The panel is inflated once and
 * added to the map view at pixel coordinates taken from the screen size, so it does not move with
 * the map.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MyDevicesMapTypeSelectorOverlay extends Overlay {

	private MapView mapView;
	private View view;
	private Activity activity;
	
	public MyDevicesMapTypeSelectorOverlay(MapView mapView, Activity activity) {
		super();
		
		this.mapView = mapView;
		this.activity = activity;
		createAndDisplayBalloonOverlay();
	}
	
	
    private void createAndDisplayBalloonOverlay() {
    	LayoutInflater inflater = (LayoutInflater) mapView.getContext().getSystemService(
    	                               Context.LAYOUT_INFLATER_SERVICE);
    	view = inflater.inflate(R.layout.map_type_selector, null);
    	View standardMap = view.findViewById(R.id.button_standard_map);
    	standardMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.setSatellite(false);
				// Setting both flags on each click leaves exactly one mode on; postInvalidate asks
				// for a redraw.
				mapView.setStreetView(true);
				mapView.postInvalidate();
			}
    		
    	});
    	
    	View satelliteMap = view.findViewById(R.id.button_satellite_map);
    	satelliteMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapView.setSatellite(true);
				mapView.setStreetView(false);
				mapView.postInvalidate();
			}
    		
    	});
    	
    	View closeMyDevice = view.findViewById(R.id.button_close_mydevices);
    	closeMyDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
    		
    	});
    	
    	

    	DisplayMetrics m_metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
    	Log.i("debug", " m_metrics.widthPixels=" + m_metrics.widthPixels + "m_metrics.heightPixels" + m_metrics.heightPixels);
    	
    	
    	// The panel is placed 180 px left of the screen's right edge and 110 px above its bottom;
    	// on a 480 by 800 screen that gives x 300, y 690.
    	MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, m_metrics.widthPixels-180,  m_metrics.heightPixels-110, Gravity.TOP);
    	mapView.addView(view, params);
    }	
}
