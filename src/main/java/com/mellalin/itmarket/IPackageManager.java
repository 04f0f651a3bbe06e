/*
 * Contract for getting a Package from an Activity; it may throw.
 */
package com.mellalin.itmarket;

import android.app.Activity;

public interface IPackageManager {
	Package GetPackage(Activity activity) throws Exception;
}
