/*
 * Answers two questions for an Activity. It checks whether any installed application carries a
 * given label by scanning every application the activity's PackageManager lists. It also hands an
 * APK file to whichever activity accepts the package-archive MIME type, by starting a view intent.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Looks up installed applications and hands APK files to the package installer.
 */
public class ApplicationManager {
	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private final Activity m_activity;

	public ApplicationManager(Activity activity) {
		m_activity = activity;
	}

	/**
	 * True when an installed application is labelled name, compared ignoring case when asked.
	 */
	public boolean checkInstalledApp(String name, boolean ignoreCase) {
		PackageManager manager = m_activity.getPackageManager();
		// The loop returns at the first matching label, and it returns false for an empty list.
		for (ApplicationInfo info : manager.getInstalledApplications(0)) {
			String label = manager.getApplicationLabel(info).toString();
			if (ignoreCase ? label.equalsIgnoreCase(name) : label.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any activity that accepts a file URI of the APK type may take the file. The new-task flag
	 * starts that activity in a task of its own.
	 */
	public void InstallApplication(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), APK_MIME_TYPE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_activity.startActivity(intent);
	}
}
