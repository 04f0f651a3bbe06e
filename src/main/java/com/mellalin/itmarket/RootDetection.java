/*
 * Reports root in two steps. It first looks for any file on a fixed list of su and Superuser
 * paths, then asks the PackageManager for each of a fixed list of superuser package names. The
 * first hit returns ROOTED, and NOT_ROOTED comes back only when every check misses.
 */
package com.mellalin.itmarket;

import android.content.pm.PackageManager;

import java.io.File;

/**
 * Tells whether the device is rooted: a su binary on the usual paths or a superuser app.
 */
public class RootDetection {
	public static final int ROOTED = 0;
	public static final int NOT_ROOTED = 1;

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk" };
	private static final String[] SUPERUSER_PACKAGES = { "com.noshufou.android.su", "eu.chainfire.supersu",
			"com.koushikdutta.superuser", "com.thirdparty.superuser" };

	/**
	 * ROOTED (0) when rooted, NOT_ROOTED otherwise.
	 */
	public static int isDeviceRooted(PackageManager manager) {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return ROOTED;
			}
		}
		for (String name : SUPERUSER_PACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed.
				// Reaching the next line therefore means the package is installed.
				manager.getPackageInfo(name, 0);
				return ROOTED;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return NOT_ROOTED;
	}
}
