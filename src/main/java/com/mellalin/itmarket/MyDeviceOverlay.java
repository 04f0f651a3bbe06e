/*
 * Holds the device markers for the map and shows one reusable balloon view over it when a marker
 * is tapped. Items are added with addOverlay, which calls populate so the base class reads them
 * back through size and createItem. A tap builds the balloon on first use, fills it from the first
 * item, pins it to that item's point and animates the map there. The close control only hides the
 * view, so the next tap reuses it. The balloon's touch listener switches its background between
 * pressed and normal states.
 */
package com.mellalin.itmarket;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MyDeviceOverlay extends ItemizedOverlay {

	/**
	 * Backing list read by createItem and size; add items through addOverlay so that populate runs
	 * after each change.
	 */
	List<OverlayItem> lists = new ArrayList<OverlayItem>();
	private MapView mapView;
	private MyDeviceMapOverlayView overlayView;

	public MyDeviceOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenter sets the marker's bounds so that its center sits on the item's point.
		super(boundCenter(defaultMarker));
		
		this.mapView = mapView;
	}
	
	public final boolean onTap(int index) {
		
    	// Display the bubble
    	createAndDisplayBalloonOverlay();
    	
		// Center the map on the first item
		mapView.getController().animateTo(getItem(0).getPoint());
		// Returning true marks the tap as handled.
		return true;
	}
	
	/**
	 * Displays the popover balloon for the first overlay item. The
	 * balloon view is created on first use and reused afterwards; its
	 * touch and close listeners are set up when it is created.
	 * Returns whether the view was reused.
	 */
	public boolean createAndDisplayBalloonOverlay() {
		boolean isRecycled;
	    if (overlayView == null) {
	    	overlayView = new MyDeviceMapOverlayView(mapView.getContext());
	    	
	        View clickRegion = overlayView.findViewById(R.id.device_map_overlay_inner);
	        View.OnTouchListener touchHandler = createBalloonTouchListener();
	        
	        clickRegion.setOnTouchListener(touchHandler);
	        
	        View closeRegion = overlayView.findViewById(R.id.device_map_overlay_close);
	        
	        if (closeRegion != null)
	        {
	            closeRegion.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						hideBalloon();
					}
	            	
	            });
	        }
	    	isRecycled = false;
	    } else {
	    	isRecycled = true;
	    }

	    
	    overlayView.setVisibility(View.GONE);
	    // getItem(0) needs at least one item added through addOverlay.
	    overlayView.setBalloonData(getItem(0));
        
	    // The point positions the balloon's anchor at its bottom center.
	    GeoPoint point =  getItem(0).getPoint();
	    MapView.LayoutParams params =
			new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point,
									 MapView.LayoutParams.BOTTOM_CENTER);
	    // MODE_MAP places the view by the geographic point, so it moves with the map as it pans.
	    params.mode = MapView.LayoutParams.MODE_MAP;
	    
	    overlayView.setVisibility(View.VISIBLE);
	    
	    // A reused view is already a child of the map, so only its position changes. Adding it a
	    // second time would throw, because a view that already has a parent cannot be added again.
	    if (isRecycled) {
	    	overlayView.setLayoutParams(params);
	    } else {
	    	mapView.addView(overlayView, params); 
	    }
	    
	    
	    return isRecycled;
	}
	
	private View.OnTouchListener createBalloonTouchListener() {
    	
    	return new View.OnTouchListener() {
            float startX;
            float startY;
            
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// The pressed state goes on the background of the main layout, found through the
    			// touched view's parent, not on the touched view itself.
    			View l =  ((View) v.getParent()).findViewById(R.id.device_map_overlay_main_layout);
    			Drawable d = l.getBackground();
    
    			
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] states = {android.R.attr.state_pressed};
                    // setState returns true only when the drawable's look changes, so the redraw
                    // happens only then.
                    if (d.setState(states)) {
                        d.invalidateSelf();
                    }
                    
                    startX = event.getX();
                    startY = event.getY();
                    
                    result = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
    				// An empty state set clears the pressed look on release or cancel.
    				int[] newStates = new int[0];
    				
                    if (d.setState(newStates)) {
                        d.invalidateSelf();
                    }
                    
                    if (  Math.abs( startX - event.getX() ) < 40 && Math.abs( startY - event.getY() ) < 40  ) {
                    }
                    
                    
                    result = true;	
    			}
                return result;
            }
        };
    	
    }
    
	protected void hideBalloon() {
		overlayView.setVisibility(View.GONE);
	}
	

	@Override
	protected OverlayItem createItem(int location) {
		return lists.get(location);
	}

	@Override
	public int size() {
		return lists.size();
	}
	
	public void addOverlay(OverlayItem overlayItem) {
		lists.add(overlayItem);
		populate();
	}	
}
