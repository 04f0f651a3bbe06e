/*
 * Checks ComplianceManager in three ways. After sign-in, a failed location check blocks documents.
 * parseCriteria and parseJSONFromPayload turn compliance settings into report JSON, which is
 * posted to the stub server. ParseAction sets the disable flags from server answers. Device state
 * is faked through the Robolectric location shadow and the package manager shadow. The setting
 * helper builds a one-criterion ComplianceSetting for the payload-level tests.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class ComplianceTest extends AppTest {
	@Test
	public void aRestrictionStopsDocumentsAndItsMessageShows() {
		// Location is switched off before sign-in, so the first compliance check fails and sets
		// disableDocs.
		location().setLocationEnabled(false);
		ItMobileMain main = signIn(server.base());
		assertTrue(host.until(() -> shows("Turn on location services to read company documents.")));
		assertTrue(ComplianceManager.getInstance().disableDocs);
		host.click("OK");
		host.click("OK");
		host.tap(main.getListImageButton());
		host.click("Sales");
		// Opening a document under the restriction shows the restriction message instead of
		// downloading. The report sent for it carries result false.
		host.click("Sales Deck");
		host.click("app_viewer");
		assertTrue(shows(main.getString(R.string.RestrictInformation)));
		assertFalse("nothing downloaded", server.served.contains("sales.txt"));
		assertTrue(server.reports.get(0).contains("\"result\":\"false\""));
	}

	@Test
	public void theReportHoldsEachCriterionAndSkipsPayloadZero() {
		ItMobileMain main = signIn(server.base());
		ComplianceManager manager = ComplianceManager.getInstance();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		location().simulateLocation(here);
		// Each criterion yields one JSON object that ends with a comma. LocationService reports
		// the service state. Geofence reports the position as latitude_longitude. DeviceRooted
		// turns true once the package manager lists the extra activity added below.
		assertEquals("{\"payloadId\":3,\"data\":\"LocationService:true\",\"result\":\"true\"},", manager.parseCriteria(setting(3, "LocationService")));
		assertEquals("{\"payloadId\":3,\"data\":\",Location:48.5_2.25\",\"result\":\"true\"},", manager.parseCriteria(setting(3, "Geofence")));
		assertEquals("{\"payloadId\":3,\"data\":\",Rooted:false\",\"result\":\"true\"},", manager.parseCriteria(setting(3, "DeviceRooted")));
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("eu.chainfire.supersu", "eu.chainfire.supersu.Main"));
		assertEquals("{\"payloadId\":3,\"data\":\",Rooted:true\",\"result\":\"true\"},", manager.parseCriteria(setting(3, "DeviceRooted")));
		location().setLocationEnabled(false);
		assertEquals("{\"payloadId\":3,\"data\":\"LocationService:false\",\"result\":\"false\"},", manager.parseCriteria(setting(3, "LocationService")));
		// parseJSONFromPayload returns the restriction names to apply and posts at most one
		// report. A setting list holding only payload 0 gives an empty string and sends nothing.
		int reports = server.reports.size();
		ComplianceSettings settings = new ComplianceSettings();
		settings.Interval = 60;
		settings.Compliance = new ArrayList<ComplianceSetting>(Arrays.asList(setting(0, "LocationService")));
		assertEquals("", manager.parseJSONFromPayload(settings));
		assertEquals("payload 0 is not reported", reports, server.reports.size());
		settings.Compliance.add(setting(1, "LocationService"));
		ComplianceSetting noCriteria = setting(2, "DeviceRooted");
		noCriteria.Criteria = null;
		settings.Compliance.add(noCriteria);
		// Payload 0 and a setting with null Criteria are both left out. The posted report
		// therefore holds only payload 1, as a one-element array inside the compliance wrapper
		// that is stripped here for comparison.
		assertTrue(manager.parseJSONFromPayload(settings).contains("RestrictDocs"));
		assertEquals("[{\"payloadId\":1,\"data\":\"LocationService:false\",\"result\":\"false\"}]",
				server.reports.get(reports).replace("{\"compliance\":", "").replace("]}", "]"));
	}

	@Test
	public void answersSetAndClearTheRestrictions() {
		signIn(server.base());
		ComplianceManager manager = ComplianceManager.getInstance();
		// ParseAction splits answers on ';'. TRUE counts as true. A later value for the same flag
		// overrides an earlier one, so RestrictLinks ends true and RestrictDocs ends false.
		assertTrue(manager.ParseAction("{\"Actions\":[{\"RestrictApps\":\"TRUE\",\"RestrictLinks\":\"maybe\"}]};"
				+ "{\"Actions\":[{\"RestrictDocs\":\"true\"},{\"RestrictDocs\":\"false\",\"RestrictLinks\":\"true\"}]}"));
		assertTrue(manager.disableApps);
		assertFalse(manager.disableDocs);
		assertTrue(manager.disableLinks);
		// A part that is not JSON makes the result false, but the parts before it have already
		// been applied. disableApps reading false shows that each call starts with the flags
		// cleared.
		assertFalse("a bad answer", manager.ParseAction("{\"Actions\":[{\"RestrictDocs\":\"true\"}]};not json"));
		assertTrue("parts before it still count", manager.disableDocs);
		assertFalse("flags start cleared", manager.disableApps);
	}

	private static ShadowLocationManager location() {
		// The shadow of the application's LocationManager, used to switch location off or to set a
		// position.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static ComplianceSetting setting(int payload, String criterion) {
		// One criterion mapped to "true" under the given payload id, wrapped in the list form that
		// Criteria holds.
		ComplianceSetting setting = new ComplianceSetting();
		setting.PayloadID = payload;
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put(criterion, "true");
		setting.Criteria = new ArrayList<HashMap<String, String>>(Arrays.asList(criteria));
		return setting;
	}
}
