/*
 * Reads and writes single keys in Java properties files in the app's private storage. Each call
 * reopens the file. setProperty loads all keys, changes one and rewrites the whole file. Every
 * failure is logged rather than thrown.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Set;

public class ItMobileFileProperties {
	private static final String tag = "LaunchPadProperties";
	
	/**
	 * Returns null when the file cannot be opened or read, or when it lacks the key.
	 */
	static String getProperty(Activity app, String fileName, String propertyName) {
		String Result = null;
		Properties configProps = null;
		
		try {
			configProps = new Properties();
			FileInputStream in = app.openFileInput(fileName);

			if (null != in) {
				try {
					configProps.load(in);
				} finally {
					in.close();
				}
				
				Result = configProps.getProperty(propertyName);
			}
		} catch (Exception e) {
			if (null == e.getMessage()) {
				Log.v(tag, "getProperty:exception trying to get properties, unable to get exception message");
			} else {
				Log.v(tag, e.getMessage());
			}
		}

		return Result;
	}
		
	static void logProperties(Properties configProperties) {
		String [] keys = null;
		Set<Object> okeys = null;

		Log.v(tag, "logProperties:enter");
		
		try {
			okeys = configProperties.keySet();
			
			if (null != okeys) {				
				// toArray into a String array throws if any key is not a String; the catch below
				// logs that.
				keys = okeys.toArray(new String[0]);
				
				if (null != keys) {
					for (int index = 0; index < keys.length; index++) {
						Log.v(tag, keys[index] + " = " + configProperties.getProperty(keys[index]));
					}
				} else {
					Log.v(tag, "unable to get keys from object set");
				}
			} else {
				Log.v(tag, "unable to get object keys from Properties");
			}
		} catch (Exception e) {
			Log.v(tag, "logProperties:exception:" + e.getMessage());
		}
	}
	
	static void setProperty(Activity app, String fileName, String propertyName, String propertyValue) {
		try {
			Properties configProps = new Properties();
			
			// A failed load, as when the file does not exist yet, leaves configProps empty, so the
			// first write creates the file holding just this key.
			try {
				FileInputStream in = app.openFileInput(fileName);
				if (null != in) {
					try {
						configProps.load(in);
					} finally {
						in.close();
					}
				}
			}
			catch (Exception e) {
				Log.v(tag, "setProperty: exception " + e.getMessage());
			}

			configProps.setProperty(propertyName, propertyValue);

			// MODE_PRIVATE replaces the file's content, which is why every other key was loaded
			// above first.
			FileOutputStream out = app.openFileOutput(fileName, Activity.MODE_PRIVATE);
			if (null != out) {
				try {
					configProps.store(out, null);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			if (null == e.getMessage()) {
				Log.v(tag, "getProperty:exception trying to get properties, unable to get exception message");
			} else {
				Log.v(tag, e.getMessage());
			}
		}
	}
	
	
}
