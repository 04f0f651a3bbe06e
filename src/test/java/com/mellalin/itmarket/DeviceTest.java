/*
 * Exercises the devices view. showDevices signs in on premises and switches the view type to
 * Devices. From there, tests open a device's dialog, send lock, unlock and wipe commands that the
 * stub server records per device id, and open its map. Other tests cover the fallback when devices
 * are unavailable, the icon for each identifier, and Utilities.parseDateStr on server date
 * strings.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.android.maps.MapView;

public class DeviceTest extends AppTest {
	@Test
	public void theDevicesShowAndOneIsLocked() {
		ItMobileMain main = showDevices();
		assertTrue(shows("Alice's Phone") && shows("Office Desktop"));
		assertFalse(shows("Notes"));
		View button = host.find("Alice's Phone");
		// find returns the label. Walk up its parents to the CompositeButton that holds the
		// Application reference.
		while (!(button instanceof CompositeButton)) {
			button = (View) button.getParent();
		}
		assertEquals(Application.ACTION_TYPE_DEVICE, ((Application) ((CompositeButton) button)._reference).getActionType());
		host.click("Alice's Phone");
		assertTrue(shows("MobileDevice") && shows("OS: Android 14") && shows("IP address: 10.0.0.21"));
		// The expected text uses the same default date-time format on the same millisecond value,
		// so it holds in any locale and time zone.
		assertTrue(shows("Last scan: " + DateFormat.getDateTimeInstance().format(new Date(1733900000000L))));
		assertTrue(shows("Latitude: 48.8584"));
		host.click("Lock");
		assertTrue(host.until(() -> shows(main.getString(R.string.LockSuccessMessage))));
		// server.commands keeps, for each device id, the commands received in order.
		assertEquals(Arrays.asList("LockDevice"), server.commands.get("dev-1"));
	}

	@Test
	public void eachCommandReportsItsResult() throws Exception {
		ItMobileMain main = showDevices();
		host.click("Alice's Phone");
		// Unlock and Wipe ask for confirmation first. Only OK sends the command.
		host.click("Unlock");
		assertTrue(shows(main.getString(R.string.RemoveLockMessage)));
		host.click("OK");
		assertTrue(host.until(() -> shows(main.getString(R.string.UnLockSuccessMessage))));
		host.click("OK");
		host.click("Alice's Phone");
		host.click("Wipe");
		assertTrue(shows(main.getString(R.string.WipeMessage)));
		host.click("OK");
		assertTrue(host.until(() -> shows(main.getString(R.string.WipeSuccessMessage))));
		assertEquals(Arrays.asList("UnlockDevice", "WipeDevice"), server.commands.get("dev-1"));
		host.click("OK");
		// Renaming dev-1 to dev-9 in the stub device list makes the next lock fail.
		edit("devices.json", "dev-1", "dev-9");
		host.click("Alice's Phone");
		host.click("Lock");
		assertTrue(host.until(() -> shows(main.getString(R.string.LockfailedMessage))));
	}

	@Test
	public void theMapCentresOnTheDeviceAndSwitchesItsType() {
		showDevices();
		host.click("Alice's Phone");
		host.click("Map");
		assertTrue(top() instanceof DeviceMapView);
		MapView map = top().findViewById(R.id.devicemap);
		// 48858400 is the device latitude 48.8584 times one million, the E6 form MapView uses.
		assertEquals(48858400, map.getMapCenter().getLatitudeE6());
		assertEquals(18, map.getZoomLevel());
		assertTrue(shows("Alice's Phone"));
		// tapped where they show: the selector lies whole on the screen
		host.tap(host.find("Satellite"));
		assertTrue(map.isSatellite());
		host.tap(host.find("Standard"));
		assertFalse(map.isSatellite());
		host.tap(host.find("Close"));
		assertTrue(top() instanceof ItMobileMain);
	}

	@Test
	public void withoutMyDevicesTheFilterFallsBackAndARefusalOffersLogout() throws Exception {
		// Setting the flag in settings.json to false hides the Devices choice. Forcing filter
		// value 4 and refreshing then falls back to filter 0.
		edit("settings.json", "true", "false");
		ItMobileMain main = signIn(onPremises());
		host.tap(main.getViewTypeButton());
		assertFalse(shows("Devices"));
		DetailsFragment.setViewFilter(4);
		NavigationFragment.getDetailsFragment().refreshView();
		assertEquals(0, ViewFilter.getInstance().getFilter());
		edit("settings.json", "false", "true");
		// A user with devicesAllowed false has the Devices request refused. The offered button
		// then leads back to the login screen.
		edit("users.json", "\"password\": \"secret\"", "\"password\": \"secret\", \"devicesAllowed\": false");
		host.finishAll();
		main = (ItMobileMain) host.launch();
		assertTrue(host.until(() -> shows("Notes")));
		host.tap(main.getViewTypeButton());
		host.click("Devices");
		assertTrue(host.until(() -> shows(top().getString(R.string.info_permission_server_unavailable_txt))));
		host.click(top().getString(R.string.info_session_expired_btn_txt));
		assertTrue(host.until(() -> top() instanceof LDLoginActivity));
	}

	@Test
	public void eachIdentifierHasItsIcon() {
		MyDeviceItem device = new MyDeviceItem();
		// Identifiers 0 to 9 each have an icon. 10 is past that range and gives null.
		for (int identifier = 0; identifier <= 9; identifier++) {
			device.seticonIdentifier(identifier);
			assertTrue("icon " + identifier, device.getIcon(RuntimeEnvironment.getApplication()) != null);
		}
		device.seticonIdentifier(10);
		assertNull(device.getIcon(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void serverDatesReadAsLocalTime() {
		// The +0800 offset does not change the result: both forms give the same instant, formatted
		// in local time. A string outside the /Date(...)/ form comes back unchanged, and null
		// gives null.
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(1733900000000L)),
				Utilities.parseDateStr("/Date(1733900000000+0800)/"));
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(1733900000000L)),
				Utilities.parseDateStr("/Date(1733900000000)/"));
		assertEquals("yesterday", Utilities.parseDateStr("yesterday"));
		assertNull(Utilities.parseDateStr(null));
	}

	/**
	 * Checks that the Devices choice is visible before clicking it, then uses until because the
	 * list does not appear at once.
	 */
	private ItMobileMain showDevices() {
		ItMobileMain main = signIn(onPremises());
		host.tap(main.getViewTypeButton());
		View devices = host.find("Devices");
		assertEquals(View.VISIBLE, devices.getVisibility());
		host.click("Devices");
		assertTrue(host.until(() -> shows("Alice's Phone")));
		return main;
	}
}
