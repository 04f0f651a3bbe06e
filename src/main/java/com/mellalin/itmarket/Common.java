/*
 * Shared enums for target devices, operating systems and versions, plus helpers that map the
 * running Android release string onto them.
 */
package com.mellalin.itmarket;

import android.os.Build;

public class Common {

	public enum Target{
		Unknown,
		All,
		Android_Phone,
		Android_Tablet,
		iPhone,
		iPad
	}

	public enum OS{
		Unknown,
		All,
		Android,
		iOS
	}

	public enum Version{
		Unknown,
		All,
		GingerBread2_3,
		Honeycomb3_0,
		Honeycomb3_1,
		Honeycomb3_2,
		IceCreamSandwich4_0,		
		iOS4_0,
		iOS4_1,
		iOS4_2,
		iOS4_3,
		iOS5_0
	}

	/**
	 * Matches prefixes of Build.VERSION.RELEASE; any release not listed, such as "4.1" or "5.0",
	 * falls back to GingerBread2_3, as every "2.x" release does.
	 */
	public static Version GetAndrodiDeviceVersion()
	{
		Version ret = Version.GingerBread2_3;
		String ver = Build.VERSION.RELEASE;
		
        if(ver.startsWith("2")){
        	ret = Version.GingerBread2_3;
        } 
        else if(ver.startsWith("3.0")){
        	ret = Version.Honeycomb3_0;
        }
        else if(ver.startsWith("3.1")){
        	ret = Version.Honeycomb3_1;
        }
        else if(ver.startsWith("3.2")){
        	ret = Version.Honeycomb3_2;
        }
        else if(ver.startsWith("4.0")){
        	ret = Version.IceCreamSandwich4_0;
        }
        return ret;
	}
	
	/**
	 * Any release starting with "2" counts as a phone; every other release counts as a tablet.
	 */
	public static Target CheckAndroidTarget()
	{
		Target ret = Target.Android_Tablet;
		String ver = Build.VERSION.RELEASE;
        if(ver.startsWith("2"))
        	ret = Target.Android_Phone;
        return ret;
	}
}
