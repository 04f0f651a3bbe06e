/*
 * Drives the signed-in catalog screen through the harness inherited from AppTest. Each UI test
 * signs in against the on-premises or SaaS server, acts through host taps, clicks and swipes, and
 * then checks what shows. One test skips the UI: it parses the stub catalog straight into
 * LDPackageManager to pin down the order of the content lists and how categories filter them. The
 * static helpers names and message are shared with other tests. names compares whole content lists
 * as one string, and message reads the text of the latest alert.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Launch;

public class CatalogTest extends AppTest {
	@Test
	public void theCatalogShowsAndACategoryNarrowsIt() {
		ItMobileMain main = signIn(onPremises());
		assertTrue(shows("Notes") && shows("Employee Handbook") && shows("Intranet"));
		DetailsFragment details = NavigationFragment.getDetailsFragment();
		// numberOfApplications counts blank cells as well as catalog items, so these totals
		// include padding and not just real entries.
		assertEquals("two apps and two blanks fill a row", 4, details.GetRecommendedApps().numberOfApplications());
		assertEquals(8, details.GetRecommendedDocs().numberOfApplications());
		// The list button opens the category list. Choosing a category closes it again, as the
		// last assertion checks.
		host.tap(main.getListImageButton());
		assertTrue(shows("All") && shows("Productivity"));
		// Reference drops Notes but keeps both the handbook and Company Site, so one category
		// filters apps, documents and links at once.
		host.click("Reference");
		assertFalse(shows("Notes"));
		assertTrue(shows("Employee Handbook") && shows("Company Site"));
		assertEquals("Reference", main.banner.m_TextView.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.navigation_layout).getVisibility());
	}

	@Test
	public void contentsAreSortedByTypeAndFilteredByCategory() throws Exception {
		// A bare activity is enough, since SetPackage only needs a context. The catalog JSON comes
		// from the stub file on disk, read as UTF-8.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LDPackageManager ldpm = LDPackageManager.getInstance();
		ldpm.SetPackage(activity, PackageManager.parse(new String(
				Files.readAllBytes(Paths.get("stubs/data/catalog-onpremises.json")), StandardCharsets.UTF_8)));
		// Category -1 means no filter: every item shows, in catalog order within its type.
		assertEquals("[Notes, Field Tool]", names(ldpm.GetCurrentAppContents(-1)));
		assertEquals("[Employee Handbook, Price List, Welcome Video, Quarterly Report, Safety Notice]",
				names(ldpm.GetCurrentDocContents(-1)));
		assertEquals("[Intranet, Company Site]", names(ldpm.GetCurrentLinkContents(-1)));
		// Index 0 keeps both apps and no documents. Index 1 keeps only Company Site among the
		// links.
		assertEquals("[Notes, Field Tool]", names(ldpm.GetCurrentAppContents(0)));
		assertEquals("[]", names(ldpm.GetCurrentDocContents(0)));
		assertEquals("[Company Site]", names(ldpm.GetCurrentLinkContents(1)));
		// isCatagoryExist takes an index and a name. -1 with null counts as existing. Index 2 is
		// past the last category, so it is false even for a name that exists.
		assertTrue(ldpm.isCatagoryExist(-1, null));
		assertTrue("the last category exists", ldpm.isCatagoryExist(1, "Reference"));
		assertFalse(ldpm.isCatagoryExist(1, "Productivity"));
		assertFalse(ldpm.isCatagoryExist(2, "Reference"));
	}

	@Test
	public void saasFoldersOpenAndLeadBack() {
		// Signing in at server.base() runs in SaaS mode, where categories are folders. Entering
		// one replaces the view with its contents. Home goes up one level, not to the top: Specs
		// leads back to Engineering (Build Tool), and only the second Home reaches CRM.
		ItMobileMain main = signIn(server.base());
		assertTrue(shows("CRM"));
		assertFalse(shows("Build Tool"));
		host.tap(main.getListImageButton());
		assertTrue(shows("Sales") && shows("Engineering"));
		host.click("Engineering");
		assertTrue(shows("Build Tool") && shows("Specs"));
		assertFalse(shows("CRM"));
		host.click("Specs");
		assertTrue(shows("Product Spec"));
		host.click("Home");
		assertTrue(shows("Build Tool"));
		host.click("Home");
		assertTrue(shows("CRM"));
	}

	@Test
	public void theViewTypeChoosesWhatShows() {
		ItMobileMain main = signIn(onPremises());
		host.tap(main.getViewTypeButton());
		host.click("Docs");
		// Filter value 2 is the Docs choice. Choosing All afterwards restores every type.
		assertEquals(2, ViewFilter.getInstance().getFilter());
		assertTrue(shows("Employee Handbook"));
		assertFalse(shows("Notes") || shows("Intranet"));
		host.tap(main.getViewTypeButton());
		host.click("Links");
		assertTrue(shows("Intranet"));
		assertFalse(shows("Employee Handbook"));
		host.tap(main.getViewTypeButton());
		host.click("All");
		assertTrue(shows("Notes") && shows("Employee Handbook") && shows("Intranet"));
	}

	@Test
	@Config(qualifiers = Launch.PHONE)
	public void thePhoneButtonsChooseWhatShows() {
		// The PHONE qualifier puts docs and links buttons in place of the view-type menu. Apps
		// show first, before any button is pressed.
		signIn(onPremises());
		assertTrue("apps first", shows("Notes"));
		assertFalse(shows("Employee Handbook"));
		host.click("docs");
		assertTrue(shows("Employee Handbook"));
		assertFalse(shows("Notes"));
		host.click("links");
		assertTrue(shows("Intranet"));
	}

	@Test
	public void theListButtonAndASwipeHideAndShowTheList() {
		ItMobileMain main = signIn(onPremises());
		View list = main.findViewById(R.id.navigation_layout);
		host.tap(main.getListImageButton());
		assertEquals(View.VISIBLE, list.getVisibility());
		host.tap(main.getListImageButton());
		assertEquals(View.GONE, list.getVisibility());
		// A left-to-right swipe opens the list, and the reverse swipe closes it.
		host.swipe(600, 500, 700, 500);
		assertEquals(View.VISIBLE, list.getVisibility());
		host.swipe(700, 500, 600, 500);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void withTheServerGoneTheSavedCatalogShowsOnlineOnly() {
		signIn(onPremises());
		// The relaunch finds no server, so the catalog must come from what was saved at the first
		// sign-in. An item marked online only then reports that the remote resource is
		// unavailable.
		host.finishAll();
		server.stop();
		host.launch();
		assertTrue(host.until(() -> shows("Price List")));
		host.click("Online only");
		assertEquals(top().getString(R.string.Remote_Resource_Unavailable), message());
	}

	@Test
	public void anItemOpensItsDialog() {
		signIn(onPremises());
		// Clicking an item opens its dialog, with the description, the publisher, an Install
		// action and an icon whose bitmap has been loaded.
		host.click("Notes");
		assertTrue(shows("Take notes and share them with your team.") && shows("Example Inc."));
		TextView action = (TextView) host.find("app_viewer");
		assertEquals("Install", action.getText().toString());
		View icon = host.find("app_icon");
		assertTrue(((BitmapDrawable) icon.getBackground()).getBitmap() != null);
	}

	/**
	 * Joins content names in list order in the List toString form, e.g. "[Notes, Field Tool]", so
	 * a whole list can be compared as one string.
	 */
	static String names(List<Content> contents) {
		List<String> names = new ArrayList<String>();
		for (Content content : contents) {
			names.add(content.Name);
		}
		return names.toString();
	}

	/**
	 * Assumes the latest dialog is an AlertDialog that has a standard message view.
	 */
	static String message() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
