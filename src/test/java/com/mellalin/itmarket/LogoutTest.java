/*
 * Covers logout in two ways. Through the UI, the login screen must come back with the user name
 * and server filled in, and the package and saved catalog gone; typing the password alone then
 * signs in again. Called directly, LDSettings.removeSettings must leave only username and server
 * in the settings properties file.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoutTest extends AppTest {
	@Test
	public void loggingOutLeavesTheLoginFilledInAndSigningInAgainShowsTheCatalog() {
		ItMobileMain main = signIn(onPremises());
		host.tap(main.getListImageButton());
		host.click("logout_button");
		assertTrue(host.until(() -> top() instanceof LDLoginActivity));
		assertEquals(USER, ((TextView) top().findViewById(R.id.editTextUserName)).getText().toString());
		assertEquals(onPremises(), ((TextView) top().findViewById(R.id.editTextserver)).getText().toString());
		assertNull(LDPackageManager.getInstance().GetPackage());
		assertFalse(top().getFileStreamPath("catalog").exists());
		host.type("editTextPassword", PASSWORD);
		host.click("buttonSignIn");
		assertTrue(host.until(() -> top() instanceof ItMobileMain && shows("Notes")));
	}

	@Test
	public void removingSettingsKeepsTheUserNameAndServerOnly() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LDSettings.SetApp(activity);
		ItMobileSettings.SaveCreds(activity, USER, PASSWORD, onPremises());
		ItMobileSettings.SetAuth(activity);
		ItMobileSettings.SetFirstRun(activity, false);
		// The catalog and app version files are written so that removeSettings has something to
		// delete.
		LDSettings.SaveCatalog(activity, "{}");
		LDSettings.SaveAppVersion("Notes", "1325376000000");
		LDSettings.removeSettings(activity);
		Properties kept = new Properties();
		try (FileInputStream in = activity.openFileInput("settings")) {
			kept.load(in);
		}
		// Exactly two properties remain, so the password and the other saved flags are gone.
		assertEquals(2, kept.size());
		assertEquals(USER, kept.getProperty("username"));
		assertEquals(onPremises(), kept.getProperty("server"));
		assertFalse(activity.getFileStreamPath("catalog").exists());
		assertFalse(activity.getFileStreamPath("AppVersion").exists());
	}
}
