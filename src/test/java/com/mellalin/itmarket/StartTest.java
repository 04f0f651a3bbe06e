/*
 * Launches ItMobileMain in a fresh test environment and checks that it starts LDLoginActivity. It
 * checks that the login screen has user name, password and server fields and a Sign in button, and
 * that a login opened through LDLoginActivity.start shows ItMobileSettings' default server
 * address.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.HostRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class StartTest {
	@Test
	public void withoutCredentialsTheLoginScreenOpens() {
		ItMobileMain main = Robolectric.buildActivity(ItMobileMain.class).setup().get();
		// Work posted to the main looper runs first, so a start that the activity hands to the
		// looper is recorded before getNextStartedActivity reads it.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LDLoginActivity.class.getName(), next.getComponent().getClassName());
		LDLoginActivity login = Robolectric.buildActivity(LDLoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.editTextUserName));
		assertNotNull(login.findViewById(R.id.editTextPassword));
		assertNotNull((TextView) login.findViewById(R.id.editTextserver));
		assertEquals("Sign in", ((Button) login.findViewById(R.id.buttonSignIn)).getText().toString());
		LDLoginActivity.start(main);
		next = shadowOf(main).getNextStartedActivity();
		// The login is built from the intent that start made, and its server field is expected to
		// hold the default address.
		assertEquals("with no extras", ItMobileSettings.GetDefaultServerAddress(), ((TextView) Robolectric
				.buildActivity(LDLoginActivity.class, next).setup().get().findViewById(R.id.editTextserver)).getText().toString());
	}
}
