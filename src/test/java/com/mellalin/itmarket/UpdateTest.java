/*
 * Tests how newer app versions in the catalog are counted, listed and installed. The first two
 * tests sign in, raise one app's catalog Version by text replacement, relaunch through host, wait
 * for ItMobileMain's update count to reach 1, then press Update. The third drives LDPackageManager
 * directly to show that versions are saved on the first package and compared on later calls to
 * GetUpdateContents.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends AppTest {
	@Test
	public void aNewerVersionIsCountedListedAndUpdated() throws Exception {
		ItMobileMain main = signIn(onPremises());
		assertEquals(0, main.m_AppUpdateCount);
		host.tap(main.getUpdateImageButton());
		assertTrue(shows(main.getString(R.string.no_updates)));
		// Raises com.example.notes' catalog Version from /Date(1325376000000 to
		// /Date(1330000000000, so it is newer than the version saved at the first sign-in.
		edit("catalog-onpremises.json", "\"com.example.notes\",\n   \"Version\": \"/Date(1325376000000",
				"\"com.example.notes\",\n   \"Version\": \"/Date(1330000000000");
		host.finishAll();
		host.launch();
		// until settles in 100 ms steps for up to ten seconds, until the relaunched main counts
		// one update.
		assertTrue(host.until(() -> ((ItMobileMain) top()).m_AppUpdateCount == 1));
		main = (ItMobileMain) top();
		host.tap(main.getUpdateImageButton());
		assertTrue(top() instanceof ItMobileMain.UpdateActivity);
		assertTrue(shows("Notes") && !shows("Field Tool"));
		host.click("Update");
		// Update hands the store page to another app, so its intent is the last one host logged as
		// external.
		Intent install = host.external.get(host.external.size() - 1);
		assertEquals("market://details?id=com.example.notes", install.getDataString());
		assertEquals(0, main.m_AppUpdateCount);
		// The saved version is expected to be one past the catalog's 1330000000000, and the count
		// is expected back at 0.
		assertEquals("1330000000001", LDSettings.GetAppVersion("Notes"));
	}

	@Test
	public void inSaasModeTheUpdateScreenTurnedIsRebuiltAfterTheUpdate() throws Exception {
		signIn(server.base());
		edit("catalog-saas.json", "\"com.example.crm\",\n   \"Version\": \"/Date(1325376000000",
				"\"com.example.crm\",\n   \"Version\": \"/Date(1330000000000");
		host.finishAll();
		host.launch();
		assertTrue(host.until(() -> ((ItMobileMain) top()).m_AppUpdateCount == 1));
		host.tap(((ItMobileMain) top()).getUpdateImageButton());
		// Recreating the update screen checks that its list still shows CRM after a configuration
		// change, before Update is pressed.
		host.recreate();
		assertTrue(shows("CRM"));
		host.click("Update");
		assertTrue(host.until(() -> !shows("CRM")));
	}

	@Test
	public void versionsAreSavedAtFirstSightAndComparedAfter() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LDSettings.SetApp(activity);
		Package pack = new Package();
		pack.Contents = new ArrayList<Content>(Arrays.asList(app("Dated", "/Date(1325376000000+0100)/"), app("Plain", "1325376000000")));
		LDPackageManager ldpm = LDPackageManager.getInstance();
		ldpm.SetPackage(activity, pack);
		// On first sight nothing counts as an update, and both versions are saved as
		// 1325376000000, without Dated's /Date( wrapper and +0100 offset.
		assertEquals("[]", CatalogTest.names(ldpm.GetUpdateContents()));
		assertEquals("1325376000000", LDSettings.GetAppVersion("Dated"));
		assertEquals("1325376000000", LDSettings.GetAppVersion("Plain"));
		pack.Contents.get(0).Version = "/Date(1325376000001+0100)/";
		pack.Contents.get(1).Version = "13253760000009";
		// Plain's 13253760000009 is numerically larger yet is not expected to count, while Dated's
		// raise by 1 does.
		assertEquals("[Dated]", CatalogTest.names(ldpm.GetUpdateContents()));
		pack.Contents.get(1).Version = "1325376000001";
		assertEquals("[Dated, Plain]", CatalogTest.names(ldpm.GetUpdateContents()));
	}

	private static Content app(String name, String version) {
		Content content = new Content();
		content.Name = name;
		content.Version = version;
		content.ResourceType = 1;
		return content;
	}
}
