/*
 * Callback receiving one boolean that reports whether an operation succeeded.
 */
package com.mellalin.itmarket;

interface DeviceManagementEventListener {
	void onResult(boolean bSuccessed);
}
