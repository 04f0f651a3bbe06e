/*
 * Stand-in for the C2DM push client library: with no push service to ask, register answers the
 * request itself. The registration id is made on the device once, kept in its preferences, and
 * handed to the app's own C2DM service as the push service would.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class C2DMessaging {
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	private C2DMessaging() {
	}

	public static void register(Context context, String senderId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(REGISTRATION_ID, null);
		// A stored id is handed back for any senderId, where the push service issues ids from its
		// servers.
		if (registrationId == null) {
			registrationId = senderId + ":" + UUID.randomUUID();
			prefs.edit().putString(REGISTRATION_ID, registrationId).commit();
		}
		Intent callback = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		callback.setPackage(context.getPackageName());
		callback.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, registrationId);
		context.startService(callback);
	}
}
