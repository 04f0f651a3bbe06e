/*
 * Decides once, from the display's physical size, whether the device is a phone or a tablet, and
 * for a tablet whether both sides are under the small-tablet limit. The first getInstance call
 * with an Activity measures the screen and caches one shared instance. Later calls return that
 * instance, and the no-argument getInstance returns null until then.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceTypeManager {
	private static final float DEVICE_SMALL_TABLET 		= 7.01f;
	private static final float DEVICE_DIMENSION_LIMIT 	= 5f;
	private static final int DEVICE_TYPE_TABLET	=	0;
	private static final int DEVICE_TYPE_PHONE	=	1;
	private static DeviceTypeManager inst = null;
	
	private int deviceType = DEVICE_TYPE_TABLET;
	private boolean isSmallTablet = false;
	private DisplayMetrics m_metrics = new DisplayMetrics();
	
	private DeviceTypeManager(Activity app) {
		app.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);

		// Size in inches is pixels divided by dots per inch on each axis. 1080x1920 at 420 dpi
		// gives about 2.6 by 4.6 inches, both at most 5, so a phone. 1024x600 at 160 dpi gives 6.4
		// by 3.75, a tablet that is also small.
		float widthInches = m_metrics.widthPixels/m_metrics.xdpi;
	    float heightInches = m_metrics.heightPixels/m_metrics.ydpi;
	    
	    if ((widthInches > DEVICE_DIMENSION_LIMIT) || (heightInches > DEVICE_DIMENSION_LIMIT)) {
	    	deviceType = DEVICE_TYPE_TABLET;
	    }
	    else {
	    	deviceType = DEVICE_TYPE_PHONE;
	    }
	    
	    if ((deviceType == DEVICE_TYPE_TABLET) && (widthInches < DEVICE_SMALL_TABLET) && (heightInches < DEVICE_SMALL_TABLET)) {
	    	isSmallTablet = true;
	    }
	    else {
	    	isSmallTablet = false;
	    }
	}
	
	static public DeviceTypeManager getInstance(Activity app) {
		if (inst == null) {
			inst = new DeviceTypeManager(app);
		}
		
		return inst;
	}
	
	static public DeviceTypeManager getInstance() {
		return inst;
	}
	
	public boolean isSmallTablet() {
		return isSmallTablet;
	}
	
	public boolean isSmallDevice() {
		return (deviceType == DEVICE_TYPE_PHONE);
	}
	
	/**
	 * Replacing the metrics does not redo the phone or tablet decision made in the constructor.
	 */
	public void setMetrics(DisplayMetrics metrics) {
		m_metrics = metrics;
	}
	
	public DisplayMetrics getmetrics() {
		return m_metrics;
	}
}
