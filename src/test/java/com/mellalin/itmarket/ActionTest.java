/*
 * Robolectric tests, built on AppTest's server and Host helpers, that sign in and act on catalog
 * items. They cover launching and installing apps, opening links in the in-app web view with Basic
 * credentials, keeping at most five link pages, and sending outside links and media to other apps.
 * They also cover the SaaS install request and answering a web page's authentication request.
 * Intents sent outside the app are read back from host.external.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActionTest extends AppTest {
	@Test
	public void anInstalledAppLaunchesAnotherInstallsAndALinkOpensInside() throws Exception {
		// Registers a launcher activity for com.example.notes, so the app shows as installed,
		// offers Launch, and Launch resolves to this component.
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, launcher);
		// a password whose credentials encode with '/'
		edit("users.json", "\"password\": \"secret\"", "\"password\": \"s3cret?\"");
		// The user file changed before launch, so sign-in must use the new password.
		host.launch();
		typeSignIn(USER, "s3cret?", onPremises());
		assertTrue(host.until(() -> shows("Launch")));
		host.click("Launch");
		assertEquals(notes, last().getComponent());
		host.click("Install");
		assertEquals(Intent.ACTION_VIEW, last().getAction());
		// Install hands the APK's server URL to a view intent, not a local file.
		assertEquals(server.base() + "/docs/fieldtool.apk", last().getDataString());
		open("Intranet");
		WebView page = webView();
		assertEquals(server.base() + "/docs/intranet.html", shadowOf(page).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
		// The expected value is built with the JDK's standard Base64 encoder, so the app must use
		// the same alphabet and padding.
		assertEquals("Basic " + Base64.getEncoder().encodeToString((USER + ":s3cret?").getBytes()),
				headers.get("Authorization"));
	}

	@Test
	public void atMostFiveLinkPagesAreKept() throws Exception {
		StringBuilder links = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			// Builds six link entries with IDs 101 to 106. Each ends in a comma, because they are
			// placed before the first existing entry of Contents.
			links.append("{\"ID\":" + (100 + i) + ",\"Name\":\"Page " + i + "\",\"ResourceType\":3,\"Url\":\"{server}/docs/page" + i
					+ ".html\",\"Version\":\"\",\"Publisher\":\"\",\"Description\":\"\",\"AccessibilityType\":0},");
		}
		edit("catalog-onpremises.json", "\"Contents\": [", "\"Contents\": [" + links);
		signIn(onPremises());
		open("Page 1");
		WebView first = webView();
		back(first);
		open("Page 1");
		// Reopening Page 1 must give back the very same WebView instance, not a rebuilt one.
		assertTrue("the page is kept", first == webView());
		back(first);
		// Pages 2 to 6 open in turn. Page 1 survives while five pages are kept and is destroyed
		// only when the sixth arrives.
		for (int i = 2; i <= 6; i++) {
			assertFalse(shadowOf(first).wasDestroyCalled());
			open("Page " + i);
			back(webView());
		}
		assertTrue("the sixth page drops the first", shadowOf(first).wasDestroyCalled());
	}

	@Test
	public void theSaasInstallAsksTheServer() {
		signIn(server.base());
		host.click("Install");
		// The SaaS install shows the handlecontent_toast_ok toast instead of sending an install
		// intent, so the test waits for that toast.
		assertTrue(host.until(() -> top().getString(R.string.handlecontent_toast_ok).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void outsideLinksAndMediaGoToOtherAppsOrSayNoneCan() {
		signIn(onPremises());
		open("Company Site");
		// An outside URL leaves the app as an intent carrying that URL.
		assertEquals("https://www.example.com/", last().getDataString());
		open("Welcome Video");
		// The space in the file name arrives encoded as %20, and the intent carries the video
		// type.
		assertEquals(server.base() + "/docs/welcome%20video.mp4", last().getDataString());
		assertEquals("video/mp4", last().getType());
		// From here on, Robolectric fails activity starts that no activity resolves. The company
		// site then has nowhere to go, and the invalid-link message shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open("Company Site");
		assertEquals(top().getString(R.string.link_is_invalid), CatalogTest.message());
	}

	@Test
	public void aPageThatWantsAuthenticationGetsTheAppsCredentialsThenAsks() {
		ItMobileMain main = signIn(onPremises());
		WebView page = new WebView(main);
		List<String> given = new ArrayList<String>();
		List<Thread> threads = new ArrayList<Thread>();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				return false;
			}

			@Override
			public void proceed(String user, String password) {
				given.add(user + ":" + password);
				threads.add(Thread.currentThread());
			}

			@Override
			public void cancel() {
				given.add("cancelled");
			}
		};
		LdWebViewClient client = new LdWebViewClient();
		// The first request is answered from the app's stored credentials, with no dialog.
		client.onReceivedHttpAuthRequest(page, handler, "127.0.0.1", "documents");
		assertTrue(host.until(() -> given.size() == 1));
		assertEquals(USER + ":" + PASSWORD, given.get(0));
		// proceed must be called on the main looper's thread.
		assertEquals("answered on the main thread", Looper.getMainLooper().getThread(), threads.get(0));
		// A repeat request for the same host and realm asks the user, and the typed credentials go
		// to proceed.
		client.onReceivedHttpAuthRequest(page, handler, "127.0.0.1", "documents");
		host.type("editTextUserName", "CORP\\bob");
		host.type("editTextPassword", "other");
		host.click("Sign in");
		assertEquals("CORP\\bob:other", given.get(1));
		client.onReceivedHttpAuthRequest(page, handler, "127.0.0.1", "documents");
		// Cancelling the dialog must reach the page through cancel.
		host.click(main.getString(R.string.Detail_Cancel));
		assertEquals("the page is told", "cancelled", given.get(2));
	}

	/** Opens the item's dialog and takes its action. */
	private void open(String name) {
		host.click(name);
		host.click("app_viewer");
	}

	/**
	 * Back on the page, as a device's web view hands it on; Robolectric's web view neither takes
	 * the focus nor hands keys on.
	 */
	private void back(WebView page) {
		// Both halves of a back key press are sent straight to the page. host.settle then runs
		// pending work, so the page is closed before the next step.
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(page, null, null);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(page, null, null);
		host.settle();
	}

	private Intent last() {
		// The newest intent sent outside the app. With none sent, the index is -1 and the lookup
		// throws.
		return host.external.get(host.external.size() - 1);
	}

	private WebView webView() {
		// An opened page is expected to be the last child of the top activity's content view.
		ViewGroup content = top().findViewById(android.R.id.content);
		return (WebView) content.getChildAt(content.getChildCount() - 1);
	}
}
