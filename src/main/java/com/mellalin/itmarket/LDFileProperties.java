/*
 * Reads and writes single settings in a private app file kept in the java.util.Properties text
 * format. getProperty loads the whole file and returns one value. setProperty loads whatever
 * already exists, sets one pair and writes the whole set back, so other keys survive. Failures are
 * logged and rethrown as LDFilePropertiesException carrying the original message, and
 * logProperties dumps every pair to the verbose log.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Set;

public class LDFileProperties {
	
	private static final String tag = "LaunchPadProperties";
	
	/**
	 * Returns null when the file has no such key. A missing file does not give null: openFileInput
	 * throws FileNotFoundException, which reaches the caller wrapped.
	 */
	static String getProperty(Activity app, String fileName, String propertyName) throws LDFilePropertiesException
	{
		String Result = null;
		Properties configProps = new Properties();
		
		try
		{
			FileInputStream in = app.openFileInput(fileName);
    	
		
			if (in != null)
			{
			    try {
			        configProps.load(in);	   
			    } finally {
			        in.close();
			    }
			   
			    Result = configProps.getProperty(propertyName);	   
			}
		}
		catch(Exception e)
		{
			if (e.getMessage() != null)
			{
				Log.v(tag, e.getMessage());
			}
			else
			{
				Log.v(tag, "getProperty:exception trying to get properties, unable to get exception message");
			}
			
	    	throw new LDFilePropertiesException("GetProperty excetpion:" + e.getMessage());
		} 
		
		return Result;
	}
	
	static void logProperties(Properties configProperties) throws LDFilePropertiesException
	{
		Log.v(tag, "logProperties:enter");
		
		try
		{
			Set<Object> okeys = configProperties.keySet();
			
			if (okeys != null)
			{ 
				String []keys = new String[0];
				// toArray allocates an array of exactly the keys, none when there are none.
				keys = okeys.toArray(keys);
				
				if (keys != null)
				{
					for (int index = 0;index < keys.length;index++)
					{
						Log.v(tag, keys[index] + " = " + configProperties.getProperty(keys[index]));
					}
				}
				else
				{
					Log.v(tag, "unable to get keys from object set");
				}
			}
			else
			{
				Log.v(tag, "unable to get object keys from Properties");
			}
		}
		catch(Exception e)
		{
			Log.v(tag, "logProperties:exception:" + e.getMessage());
			throw new LDFilePropertiesException("GetProperty excetpion:" + e.getMessage());
		}
	}
	
	static void setProperty(Activity app, String fileName, String propertyName, String propertyValue) throws LDFilePropertiesException
	{
		try
		{
			Properties configProps = new Properties();
		    
			// Only this inner failure is swallowed. A missing or unreadable file therefore starts
			// an empty set, and the first call creates a file holding just this one pair.
			try
			{
			    FileInputStream in = app.openFileInput(fileName);
			
			    if (in != null)
				{
				    try {
				        configProps.load(in);
				    } finally {
				        in.close();
				    }
				}
			}
			catch(Exception e)
			{			
				Log.v(tag, "setProperty: exception " + e.getMessage());
			}
			
			// Properties rejects a null name or value with a NullPointerException, which the outer
			// catch wraps.
			configProps.setProperty(propertyName, propertyValue);
			
		    // Replaces the file's contents, and store writes every loaded pair plus the new one.
		    FileOutputStream out = app.openFileOutput(fileName, Activity.MODE_PRIVATE);
		    
		    if (out != null)
		    {
			    try {
			        configProps.store(out, null);
			    } finally {
			        out.close();
			    }
		    }
		}
		catch(Exception e)
		{
			if (e.getMessage() != null)
			{
				Log.v(tag, e.getMessage());
			}
			else
			{
				Log.v(tag, "getProperty:exception trying to get properties, unable to get exception message");
			}
			
	    	throw new LDFilePropertiesException("GetProperty excetpion:" + e.getMessage());
		}		
	}
}
