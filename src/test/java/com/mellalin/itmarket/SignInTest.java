/*
 * Signs in through LDLoginActivity under different inputs and server answers. It covers the local
 * checks on user name and server, the http-to-https rewrite, one toast per server status, and
 * finding the server from an email domain through a stub DNS server. It also covers the anonymous
 * probe made when the app is returned to and the inactivity timeout. string reads a resource from
 * whichever activity is on top.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class SignInTest extends AppTest {
	@Test
	public void signsInOnPremisesAndShowsTheCatalog() {
		ItMobileMain main = signIn(onPremises());
		assertEquals(onPremises(), ItMobileSettings.GetServer(main));
		assertEquals(USER, ItMobileSettings.GetUserName(main));
		assertTrue(ItMobileSettings.CheckCreds(main));
		assertTrue(shows("Notes"));
	}

	@Test
	public void userNameAndServerAreCheckedBeforeAsking() {
		host.launch();
		// A bad user name and an empty server each stop with their own toast. Empty user name and
		// password are not rejected before the request: they reach the server, which refuses them
		// here.
		typeSignIn("alice", PASSWORD, onPremises());
		assertEquals(string(R.string.login_toast_badusername), ShadowToast.getTextOfLatestToast());
		typeSignIn(USER, PASSWORD, "");
		assertEquals(string(R.string.login_toast_badserver), ShadowToast.getTextOfLatestToast());
		typeSignIn("", "", onPremises());
		assertEquals("empty credentials reach the server", string(R.string.login_toast_authfailed),
				ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof LDLoginActivity);
	}

	@Test
	public void anHttpAddressIsRewrittenToHttps() {
		ItMobileMain main = signIn(onPremises().replace("https:", "http:"));
		assertEquals(onPremises(), ItMobileSettings.GetServer(main));
	}

	@Test
	public void eachServerStatusHasItsMessage() throws Exception {
		// users.json is rewritten with one user per status, each answered with that status, plus
		// an empty user that signs in.
		StringBuilder users = new StringBuilder("[");
		int[] statuses = { 403, 500, 502, 505, 506, 508 };
		for (int status : statuses) {
			users.append("{\"domain\":\"CORP\",\"username\":\"u" + status + "\",\"password\":\"p\",\"status\":" + status + "},");
		}
		Files.write(new File(data, "users.json").toPath(), (users + "{\"domain\":\"\",\"username\":\"\",\"password\":\"\"}]").getBytes());
		// These messages follow the order of statuses, so index i pairs them, e.g. 403 gives
		// login_toast_user_not_allowed.
		int[] messages = { R.string.login_toast_user_not_allowed, R.string.login_toast_unknown_error,
				R.string.login_toast_avalanche_not_installed, R.string.login_toast_ldap_not_config,
				R.string.login_toast_csa_ldap_error, R.string.login_toast_authfailed_saas };
		host.launch();
		for (int i = 0; i < statuses.length; i++) {
			typeSignIn("CORP\\u" + statuses[i], "p", onPremises());
			assertEquals("status " + statuses[i], string(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		// A wrong password against the SaaS base gives the SaaS failure message.
		typeSignIn(USER, "wrong", server.base());
		assertEquals(string(R.string.login_toast_authfailed_saas), ShadowToast.getTextOfLatestToast());
		typeSignIn("", "", onPremises());
		assertTrue("both empty signs in", host.until(() -> top() instanceof ItMobileMain));
	}

	@Test
	public void anEmailAddressSignsInToTheServerThatItsDomainPublishesInDns() throws Exception {
		// The stub DNS listens on the port taken from the dns.server property. dns.json is pointed
		// at this run's server address without its scheme.
		server.startDns(URI.create("dns://" + System.getProperty("dns.server")).getPort());
		edit("dns.json", "127.0.0.1:8443", server.base().substring("https://".length()));
		host.launch();
		typeSignIn(USER, PASSWORD, "bob@nowhere.example");
		// A domain with nothing published leaves the login screen up with the unknown-error toast.
		assertTrue("nothing published", host.until(() -> string(R.string.login_toast_unknown_error).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(top() instanceof LDLoginActivity);
		typeSignIn(USER, PASSWORD, "alice@corp.example");
		assertTrue(host.until(() -> top() instanceof ItMobileMain && shows("Notes")));
		assertEquals(onPremises(), ItMobileSettings.GetServer(top()));
	}

	@Test
	public void theServerFieldShowsOnlyToBeEditedAndBackLeaves() {
		host.launch();
		View server = top().findViewById(R.id.editTextserver);
		// The server field stays hidden until the edit button toggles it. Back from the login
		// screen closes the app.
		assertFalse(server.isShown());
		host.click("buttonEditServer");
		assertTrue(server.isShown());
		host.click("buttonEditServer");
		assertFalse(server.isShown());
		host.back();
		assertNull("the app closed", top());
	}

	@Test
	public void anAnonymousProbeSignsInAndALaterRefusalAsksToSignIn() throws Exception {
		ItMobileMain main = signIn(server.base());
		// Marking this device true in checklogin.json makes the probe on return sign in
		// anonymously with an empty user name. Changing the answer to login then clears that and
		// brings back the login screen.
		edit("checklogin.json", "\"devices\": {}", "\"devices\": {\"" + Host.ANDROID_ID + "\": \"true\"}");
		host.leaveAndReturn();
		assertTrue(ItMobileSettings.GetSigninAnonymous(main));
		assertEquals("", ItMobileSettings.GetUserName(main));
		assertTrue(ItMobileSettings.CheckCreds(main));
		edit("checklogin.json", "\"true\"", "\"login\"");
		host.leaveAndReturn();
		assertFalse(ItMobileSettings.GetSigninAnonymous(main));
		assertTrue(host.until(() -> top() instanceof LDLoginActivity));
	}

	@Test
	public void aServerThatAsksForSignInIsAskedOffTheMainThreadAndHeard() throws Exception {
		signIn(server.base());
		List<Thread> probes = new CopyOnWriteArrayList<Thread>();
		// The factory wraps the client so that each canAnonymousLogin call records its thread.
		// finally resets the factory so later tests get the normal client.
		itmarketClient.setFactory(host -> new itmarketClient(host) {
			@Override
			public String canAnonymousLogin(String udid) {
				probes.add(Thread.currentThread());
				return super.canAnonymousLogin(udid);
			}
		});
		try {
			edit("checklogin.json", "\"default\": \"false\"", "\"default\": \"login\"");
			host.leaveAndReturn();
			assertTrue(host.until(() -> top() instanceof LDLoginActivity));
			assertFalse(probes.isEmpty());
			// No probe may run on the main looper's thread.
			assertFalse(probes.contains(Looper.getMainLooper().getThread()));
		} finally {
			itmarketClient.setFactory(null);
		}
	}

	@Test
	public void comingBackAfterTheTimeoutAsksToSignInAgain() {
		signIn(server.base());
		host.leaveAndReturn();
		assertTrue("within the timeout", top() instanceof ItMobileMain);
		long timeout = ItMobileMain.m_timeoutInMSec;
		// m_timeoutInMSec is static, so 0 makes any absence time out, and finally restores it for
		// other tests.
		ItMobileMain.m_timeoutInMSec = 0;
		try {
			host.leaveAndReturn();
			assertTrue(host.until(() -> top() instanceof LDLoginActivity));
		} finally {
			ItMobileMain.m_timeoutInMSec = timeout;
		}
	}

	private String string(int id) {
		return top().getString(id);
	}
}
