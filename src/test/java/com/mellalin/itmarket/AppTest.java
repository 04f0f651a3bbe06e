/*
 * Base class for the app's Robolectric tests, using a tablet configuration. Before each test it
 * clears the app's static singletons by reflection, copies stubs/data into a temporary folder, and
 * starts a StubServer over that copy. After each test it finishes all activities, wakes the thread
 * waiting for credentials, and stops the server. Helpers edit the copied data files and drive the
 * login screen through Host.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.HostRunner;
import host.Launch;
import stubserver.StubServer;

/**
 * Runs the app on the stand-in device against its own stand-in server, whose data files start as
 * a copy of stubs/data.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = Launch.TABLET)
public abstract class AppTest {
	/**
	 * The credentials signIn types in. The backslash makes the user name the domain-qualified
	 * CORP\alice.
	 */
	static final String USER = "CORP\\alice";
	static final String PASSWORD = "secret";

	/**
	 * A new folder for every test, deleted by JUnit afterwards, so edits to data files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File data;
	protected StubServer server;
	protected Host host = new Host();

	@Before
	public void startServer() throws Exception {
		// a new device: the app's singletons start again
		ReflectionHelpers.setStaticField(LDPackageManager.class, "instance", null);
		// Each name must match the private static field of its class, such as DeviceTypeManager's
		// inst; setStaticField fails on a name that does not exist.
		ReflectionHelpers.setStaticField(MyDevicesManager.class, "manager", null);
		ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
		ReflectionHelpers.setStaticField(ViewFilter.class, "instance", null);
		ReflectionHelpers.setStaticField(ComplianceManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceTypeManager.class, "inst", null);
		data = temp.newFolder("data");
		Path from = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each folder exists before its
			// files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to);
				}
			}
		}
		// The stub.dir system property must be set, or new File(null) throws NullPointerException.
		server = new StubServer(data).start(0, new File(System.getProperty("stub.dir")));
	}

	@After
	public void stopServer() {
		// Activities are finished before the credential waiter is woken. The catalog loader then
		// sees its activity finishing and returns before the server stops.
		host.finishAll();
		ItMobileSettings.notifyCredWaitThread();
		server.stop();
	}

	String onPremises() {
		// The on-premises address is a path on the same server. The SaaS test signs in with
		// server.base() alone.
		return server.base() + "/launchpad.cloud";
	}

	/** Replaces text in one of the server's data files. */
	void edit(String file, String from, String to) throws IOException {
		Path path = new File(data, file).toPath();
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		// Fails the test when the text is missing, so an edit against a changed data file cannot
		// pass unnoticed.
		assertTrue(file + " holds " + from, text.contains(from));
		// replace changes every occurrence, not only the first.
		Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Fills in the login screen shown and signs in. */
	void typeSignIn(String user, String password, String server) {
		host.type("editTextUserName", user);
		host.type("editTextPassword", password);
		// The edit button is clicked only when the server field is hidden, so that typing into
		// editTextserver always reaches a visible field.
		if (!top().findViewById(R.id.editTextserver).isShown()) {
			host.click("buttonEditServer");
		}
		host.type("editTextserver", server);
		host.click("buttonSignIn");
	}

	/** Starts the app, signs in and waits until the catalog shows. */
	ItMobileMain signIn(String server) {
		host.launch();
		typeSignIn(USER, PASSWORD, server);
		// Waits until the main activity is on top, a package is loaded and some item offers
		// Install. The catalogs used by signIn therefore need at least one installable item.
		assertTrue("catalog shown", host.until(() -> host.top() instanceof ItMobileMain
				&& LDPackageManager.getInstance().GetPackage() != null && host.texts().contains("Install")));
		return (ItMobileMain) host.top();
	}

	boolean shows(String text) {
		return host.texts().contains(text);
	}

	Activity top() {
		return host.top();
	}
}
