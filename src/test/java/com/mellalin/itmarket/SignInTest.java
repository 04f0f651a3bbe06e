package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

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
		StringBuilder users = new StringBuilder("[");
		int[] statuses = { 403, 500, 502, 505, 506, 508 };
		for (int status : statuses) {
			users.append("{\"domain\":\"CORP\",\"username\":\"u" + status + "\",\"password\":\"p\",\"status\":" + status + "},");
		}
		Files.write(new File(data, "users.json").toPath(), (users + "{\"domain\":\"\",\"username\":\"\",\"password\":\"\"}]").getBytes());
		int[] messages = { R.string.login_toast_user_not_allowed, R.string.login_toast_unknown_error,
				R.string.login_toast_avalanche_not_installed, R.string.login_toast_ldap_not_config,
				R.string.login_toast_csa_ldap_error, R.string.login_toast_authfailed_saas };
		host.launch();
		for (int i = 0; i < statuses.length; i++) {
			typeSignIn("CORP\\u" + statuses[i], "p", onPremises());
			assertEquals("status " + statuses[i], string(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		typeSignIn(USER, "wrong", server.base());
		assertEquals(string(R.string.login_toast_authfailed_saas), ShadowToast.getTextOfLatestToast());
		typeSignIn("", "", onPremises());
		assertTrue("both empty signs in", host.until(() -> top() instanceof ItMobileMain));
	}

	@Test
	public void anEmailAddressIsLookedUpInDns() throws Exception {
		assertTrue(Utilities.isValidEmailAddress("alice@corp.example"));
		assertFalse(Utilities.isValidEmailAddress("https://corp.example"));
		assertEquals("corp.example", Utilities.getHostname("alice@corp.example"));
		final Name name = Name.fromString("_ldlaunchpad.corp.example.");
		IDNS published = (host, type) -> {
			assertEquals(name.toString(), host + ".");
			assertEquals(Type.TXT, type);
			return () -> new Record[] { new TXTRecord(name, 1, 60, "mdm.corp.example/launchpad.cloud") };
		};
		assertEquals("mdm.corp.example/launchpad.cloud", Utilities.DNSLookup("corp.example", Utilities.LDLAUNCHPAD, published));
		IDNS nothing = (host, type) -> () -> null;
		assertEquals("corp.example", Utilities.DNSLookup("corp.example", Utilities.LDLAUNCHPAD, nothing));
	}

	@Test
	public void theServerFieldShowsOnlyToBeEditedAndBackLeaves() {
		host.launch();
		View server = top().findViewById(R.id.editTextserver);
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
		edit("checklogin.json", "\"default\": \"false\"", "\"default\": \"true\"");
		host.leaveAndReturn();
		assertTrue(ItMobileSettings.GetSigninAnonymous(main));
		assertEquals("", ItMobileSettings.GetUserName(main));
		assertTrue(ItMobileSettings.CheckCreds(main));
		edit("checklogin.json", "\"default\": \"true\"", "\"default\": \"login\"");
		host.leaveAndReturn();
		assertFalse(ItMobileSettings.GetSigninAnonymous(main));
		assertTrue(host.until(() -> top() instanceof LDLoginActivity));
	}

	@Test
	public void comingBackAfterTheTimeoutAsksToSignInAgain() {
		signIn(server.base());
		host.leaveAndReturn();
		assertTrue("within the timeout", top() instanceof ItMobileMain);
		long timeout = ItMobileMain.m_timeoutInMSec;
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
