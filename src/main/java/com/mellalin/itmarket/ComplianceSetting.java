/*
 * One server compliance request: its payload ID, which must be positive to be reported, and maps
 * of check names to "true" or "false".
 */
package com.mellalin.itmarket;

import java.util.HashMap;
import java.util.List;

class ComplianceSetting {
	
	final static public String LocationService = "LocationService";
	final static public String Geofence        = "Geofence";
	final static public String DeviceRooted    = "DeviceRooted";
	
	public Integer PayloadID;	
	public List<HashMap<String,String>> Criteria;
      
}
