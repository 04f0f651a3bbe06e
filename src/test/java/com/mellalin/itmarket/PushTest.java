/*
 * Tests C2DM push handling. After sign-in, the registration id is reported to the stub server as
 * ANDROID_ID=id and saved to a file. push delivers a RECEIVE intent to the app's service, which
 * makes C2DMReceiver store the message and post a notification. register repeats registration by
 * hand, to check that a refused id is not kept and an unchanged one is not sent again.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.android.c2dm.C2DMessaging;

import host.Host;

public class PushTest extends AppTest {
	@Test
	public void theRegistrationIsReportedAndAMessageIsKeptAndNotified() {
		ItMobileMain main = signIn(onPremises());
		host.settle(10000);
		assertTrue(host.until(() -> server.registrations.size() == 1));
		assertTrue("for this device", server.registrations.get(0).startsWith(Host.ANDROID_ID + "="));
		String id = server.registrations.get(0).substring(server.registrations.get(0).indexOf('=') + 1);
		// The saved id file holds the id followed by CRLF.
		assertTrue(host.until(() -> C2DMReceiver.ReadFromFile(main, C2DMReceiver.RegistrationIdFileName).equals(id + "\r\n")));
		push("Fire drill at noon");
		assertTrue(host.until(() -> C2DMReceiver.ReadFromFile(main, C2DMReceiver.ReceivedMessageFileName).contains("Fire drill at noon")));
		Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Fire drill at noon", notification.tickerText);
		// The notification's intent opens ItMobileMain.
		assertEquals(ItMobileMain.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anUnchangedIdIsNotSentAgainAndARefusedOneIsNotKept() throws Exception {
		ItMobileMain main = signIn(onPremises());
		main.timer.cancel();
		// With the password changed, the server refuses the report, and the refused id is not
		// written to the file.
		edit("users.json", "\"password\": \"secret\"", "\"password\": \"changed\"");
		register(main);
		assertEquals("refused", 0, server.registrations.size());
		assertEquals("", C2DMReceiver.ReadFromFile(main, C2DMReceiver.RegistrationIdFileName));
		edit("users.json", "\"password\": \"changed\"", "\"password\": \"secret\"");
		register(main);
		assertTrue(host.until(() -> server.registrations.size() == 1));
		assertTrue(host.until(() -> C2DMReceiver.ReadFromFile(main, C2DMReceiver.RegistrationIdFileName).length() > 0));
		// Registering a third time with the same id sends nothing.
		register(main);
		assertEquals("not sent again", 1, server.registrations.size());
	}

	@Test
	public void messagesAreKeptNewestFirst() {
		ItMobileMain main = signIn(onPremises());
		push("first");
		push("second");
		assertTrue(host.until(() -> C2DMReceiver.ReadFromFile(main, C2DMReceiver.ReceivedMessageFileName).contains("second")));
		String messages = C2DMReceiver.ReadFromFile(main, C2DMReceiver.ReceivedMessageFileName);
		// The newer message comes first. The pattern accepts any bracketed stamp before each entry
		// and matches the rest of the stored layout exactly.
		assertTrue(messages, messages.matches("(?s)\\[[^]]+\\]second\r\n\\[[^]]+\\]\r\nfirst\r\n"));
	}

	private void register(ItMobileMain main) {
		// setSender_ID runs before register, which uses ItMobileMain.SENDER_ID.
		main.setSender_ID();
		C2DMessaging.register(main, ItMobileMain.SENDER_ID);
		host.settle();
		host.settle(500);
	}

	private void push(String message) {
		// The intent is limited to this app's package, and the text travels in the msg extra.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("msg", message);
		host.runService(intent);
		host.settle(500);
	}
}
