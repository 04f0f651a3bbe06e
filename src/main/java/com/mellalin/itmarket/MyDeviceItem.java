/*
 * Models one device record deserialized by Jackson. Each getter and setter pair is bound by
 * @JsonProperty to a capitalized JSON key, and unknown keys are ignored. getLastScanTime returns
 * the stored string passed through Utilities.parseDateStr, not the raw value. getIcon turns
 * iconIdentifier into a Bitmap: identifiers 1 to 9 load a bundled drawable, and 0 decodes a Base64
 * icon string. Items order by DeviceName, and both the class and its nested GeoLoc are
 * Serializable.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyDeviceItem implements Comparable<MyDeviceItem>, Serializable {
	/**
	 * With a fixed serialVersionUID, Java serialization does not reject stored instances after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = -1389437959028546417L;

	public static final String MOBILE_DEVICE_TYPE = "MobileDevice";

	/**
	 * Fallback image that getIcon decodes when iconIdentifier is 0 and the icon field is still
	 * null.
	 */
	private static final String ICON_EMPTY_BASE64_STR = "iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyBpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNSBXaW5kb3dzIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOkZEMTM2RThFMDFENzExRTE5NjE2RUZFQjgyODExRjlCIiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOkZEMTM2RThGMDFENzExRTE5NjE2RUZFQjgyODExRjlCIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6RkQxMzZFOEMwMUQ3MTFFMTk2MTZFRkVCODI4MTFGOUIiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6RkQxMzZFOEQwMUQ3MTFFMTk2MTZFRkVCODI4MTFGOUIiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz7tuPqCAAAD7UlEQVR42uycX0hTURzHz3aPOnM6hwmKpc0FChpJofVsEVFQ0HPRU/oQ9WJhEPXaWwT10CKCiF56iiIIopdegl5So6gY9hKtKcZiTbe5P31/dzvr7m53Kpq43d8Xvpzdu+ucH7/nd+4593IdY2NjYgW54X3wUXg/vAvWRPUqBM/Ar+E38EIgEMhaHeyoAGg7PAlfErWtF/AEIH0pCyibLYY3Pj7uQHMGfkjbUkrh9XpFZ2en3jY1NQmHw1G1NOLxuIhEIiIcDov5+XmRTCZFnsFt+DJAJSwBAY5Ecws+39DQIPr7+0VfX19NxycUCompqSkRjUZp8z18GJB+lQACHCeaB0jH2e7ubjEyMiLspGAwKKanp0Umk/mGzT2AFKP9TsMx5wjO0NCQGB4e1mNnJ/v9fjE6OkolxQcWj/OlJgcIG1SQ7/p8PtHb22s7OMoej0cPB4JyEjwO6TU4n57rVHMoPeaibTfRYNTe3i7m5ubuITi7NRQpF/Y/HRgYcLS2tto2PUa3tbWJ2dlZL7g8oQQNOqGenh7bp0epsbFRuN1uGtlOSU3TDjY3N+tvoIIznbw6OjqoOSJx4uen4sRwikXdDEy6ZEtLi8flcjEgk+rq6mjmsE3S6EVTBwZUKpwTOaWqPQyoWGrAkmpoY0DFIh7EReJFlrpYOp1mKiZAxIYSRGJAJhEPgiRVf+MuVjZBuS6miLHKdDEGtEIXU6MYAyo7iuWKNG0woNIEFYZ5TOYZkFWCuAatIkEMyBJQtjAXY0AW50EAw1ONSgniIm0NSJ/NJ5PJTH19PQOyGsXi8XgqkUjo16hp6ZX1L0HRaDRdmKzSRX0CRd2NlmBpZd+OWlpa0p2fYWSl8U015YjFYmJxcVFfiiVYtCxby6JgUEDUtMsoafVD6mACpWDRrTAErJpvfzH2mFQqteK1QLmWD11eXtZNIkjUHWn1X9O0LV9P6HurZdS1SK7nv0C/WI1+KlUKHEGjdrNHHrVMoUCs92qx3MjYqpa+IMXXKGO3pNfKxvfMQNUqp/GzzXXif18ul5vZ7zfrj9pIOQWLATEgBsSAGBADYkAMiMWAGBADYkAMiAExIAbEYkAMiAExoC3BhwFVVpIARZiDpf4QoE/MwVIfCdBb5mCpZwToB/yZWZTVKwJE14EnmUWJ7gcCgYgaxegZOjPMpEhXjOdBdA/LcWZS0AmkZ8F8ovgdPsBsxEXAeW51Jv0O3kvjv03hnIbvGHeUuz+IatEO+Bo8YRMwL+ELSE5wtXOx3yL3cLed8A04XIvTCPiRyD3Z71g5OFYJEqa6dBW+CdPDzAbhrioHQ8X3K/wB/gkwqUoH/xVgAPFAXenUAoAaAAAAAElFTkSuQmCC";
	
	@JsonProperty("DeviceName")
	public String getDeviceName() {
		return DeviceName;
	}

	@JsonProperty("DeviceName")
	public void setDeviceName(String DeviceName) {
		this.DeviceName = DeviceName;
	}

	@JsonProperty("DeviceID")
	public String getDeviceID() {
		return DeviceID;
	}

	@JsonProperty("DeviceID")
	public void setDeviceID(String DeviceID) {
		this.DeviceID = DeviceID;
	}

	@JsonProperty("Location")
	public GeoLoc getLocation() {
		return Location;
	}

	@JsonProperty("Location")
	public void setLocation(GeoLoc location) {
		this.Location = location;
	}

	@JsonProperty("StorageTotal")
	public double getStorageTotal() {
		return StorageTotal;
	}

	@JsonProperty("StorageTotal")
	public void setStorageTotal(double storageTotal) {
		this.StorageTotal = storageTotal;
	}

	@JsonProperty("StorageAvailable")
	public double getStorageAvailable() {
		return StorageAvailable;
	}

	@JsonProperty("StorageAvailable")
	public void setStorageAvailable(double storageAvailable) {
		this.StorageAvailable = storageAvailable;
	}

	@JsonProperty("IPAddress")
	public String getIpAddress() {
		return IPAddress;
	}

	@JsonProperty("IPAddress")
	public void setIpAddress(String ipAddress) {
		this.IPAddress = ipAddress;
	}

	@JsonProperty("MACAddress")
	public String getMACAddress() {
		return MACAddress;
	}

	@JsonProperty("MACAddress")
	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}
	
	/**
	 * Jackson serializes through this getter, so the JSON written out holds the parsed result
	 * rather than the string the setter received. A round trip may therefore change the value.
	 */
	@JsonProperty("LastScanTime")
	public String getLastScanTime() {
		return Utilities.parseDateStr(LastScanTime);
	}

	@JsonProperty("LastScanTime")
	public void setLastScanTime(String lastScanTime) {
		this.LastScanTime = lastScanTime;
	}

	@JsonProperty("DeviceType")
	public String getDeviceType() {
		return DeviceType;
	}

	@JsonProperty("DeviceType")
	public void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}

	@JsonProperty("OSName")
	public String getOSName() {
		return OSName;
	}

	@JsonProperty("OSName")
	public void setOSName(String oSName) {
		OSName = oSName;
	}
	
	/**
	 * Only a setter carries this annotation, so Jackson fills iconIdentifier from JSON, but there
	 * is no getter for it to write the value back out.
	 */
	@JsonProperty("iconIdentifier")
	public void seticonIdentifier(int i)
	{
		iconIdentifier = i;
	}
	
	/**
	 * Each call decodes a new Bitmap, and nothing is cached. Identifiers 2 and 5 both map to
	 * device_desktop. Any value outside 0 to 9 reaches the default branch and returns null, so
	 * callers must handle a null Bitmap.
	 */
	public Bitmap getIcon(Context context)
	{
		Bitmap b = null;
		switch(iconIdentifier)
		{
		case 5:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_desktop);			
			break;
		case 3:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_smartphone);
			break;
		case 4:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_tablet);
			break;
		case 9: 
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_virtualhost);
			break;
		case 6:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_laptop);
			break;
		case 1:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_genericmobile);
			break;
		case 2:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_desktop);
			break;
		case 7:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_server);
			break;
		case 8:
			b = BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.device_virtualguest);
			break;
		case 0:
			// Assigning the fallback to the field means later calls on this item reuse it instead
			// of seeing null again.
			if (icon == null)
				icon = ICON_EMPTY_BASE64_STR;
			// Base64.decode throws IllegalArgumentException on malformed Base64 text.
			// decodeByteArray returns null if the bytes do not form a decodable image, and getIcon
			// then returns that null.
			byte[] imageAsBytes = Base64.decode(icon.getBytes(), Base64.DEFAULT);
			b = BitmapFactory.decodeByteArray(imageAsBytes, 0,
					imageAsBytes.length);
			break;
		default:
			break;			  
		}
		return b;
	}
	
	/**
	 * String fields stay null when the JSON omits their key, and the two double fields stay at
	 * 0.0.
	 */
	private String DeviceName;
	private String DeviceID;
	private GeoLoc Location;
	private double StorageTotal;
	private double StorageAvailable;
	private String IPAddress;
	private String MACAddress;
	private String LastScanTime;
	private String DeviceType;
	private String OSName;
	private String icon;
	/**
	 * Defaults to 0, so an item whose JSON lacks iconIdentifier takes the Base64 icon path in
	 * getIcon.
	 */
	private int iconIdentifier = 0;
	
	/**
	 * Holds a location's longitude and latitude. As a non-static inner class, each GeoLoc keeps a
	 * hidden reference to its MyDeviceItem, so serializing a GeoLoc with Java serialization also
	 * writes that enclosing item.
	 */
	class GeoLoc implements Serializable {
		private static final long serialVersionUID = -6582274183764637193L;
		@JsonProperty("Longitude")
		public double getLongitude() {
			return Longitude;
		}
		@JsonProperty("Longitude")
		public void setLongitude(double longitude) {
			Longitude = longitude;
		}
		@JsonProperty("Latitude")
		public double getLatitude() {
			return Latitude;
		}
		@JsonProperty("Latitude")
		public void setLatitude(double latitude) {
			Latitude = latitude;
		}
		double Longitude;
		double Latitude;

		/**
		 * An explicit no-argument constructor that frameworks can call to create an empty instance
		 * before setting fields.
		 */
		public GeoLoc() {
		}
	}

	@Override
	public int compareTo(MyDeviceItem another) {
		// Throws NullPointerException if either item's DeviceName is null. The ordering is
		// case-sensitive by UTF-16 code unit, so "Zeta" sorts before "alpha" because 'Z' is 90 and
		// 'a' is 97.
		return DeviceName.compareTo(another.DeviceName);
	}

}
