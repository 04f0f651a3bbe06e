/*
 * Follows a document from the catalog to a viewer. open clicks an item and then its action. opened
 * waits for host.external to record the ACTION_VIEW intent handed to another app, and text reads
 * that intent's content URI back. Stored copies sit in app storage, named by id and file name and
 * encrypted by SymEncrypt. The stub server's served and audits lists, together with its data
 * folder, let tests see what was downloaded and change or delete the remote copy. Other tests
 * cover update prompts, pushed documents, SaaS UNC urls and removal of copies that leave the
 * catalog.
 */
package com.mellalin.itmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DocumentTest extends AppTest {
	/**
	 * The exact content of the handbook stub, compared with what the viewer reads.
	 */
	static final String HANDBOOK = "Employee Handbook\n\nWelcome to the company.\n";

	@Test
	public void aStoredDocumentIsKeptEncryptedAndOpenedAgainWithoutDownloading() throws Exception {
		signIn(onPremises());
		Intent opened = view("Employee Handbook", 1);
		assertEquals("text/plain", opened.getType());
		// The viewer gets a content URI with read permission rather than the stored file. That
		// file stays encrypted, as the next checks show.
		assertEquals("the viewer is granted the private copy", "content", opened.getData().getScheme());
		assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(HANDBOOK, text(opened));
		// The stored name is the content id, an underscore and the file name, e.g. 3_handbook.txt.
		File stored = top().getFileStreamPath("3_handbook.txt");
		assertFalse("kept encrypted", new String(Files.readAllBytes(stored.toPath())).contains("Welcome"));
		assertTrue(server.audits.contains("3"));
		view("Employee Handbook", 2);
		// The second view reads the stored copy, so the server served the file only once.
		assertEquals("downloaded once", 1, count("handbook.txt"));
	}

	@Test
	public void encryptionRoundTrips() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// SetApp registers the activity with LDSettings before SymEncrypt runs.
		LDSettings.SetApp(activity);
		byte[] plain = HANDBOOK.getBytes();
		final boolean[] done = { false };
		// The handler marks done on any message. The main looper is idled before checking, so
		// messages posted to it are handled first.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done[0] = true;
			}
		};
		try (FileOutputStream out = activity.openFileOutput("secret", Context.MODE_PRIVATE)) {
			DownloadNotification notification = new DownloadNotification(activity);
			// A total of 2 with the prefix "File " sets the notification up as the first of two
			// files.
			notification.setTotalSize(2);
			notification.prepareProgressInfo("File ");
			SymEncrypt.encrypt(out, new ByteArrayInputStream(plain), handler, notification, plain.length);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("the handler hears of the end", done[0]);
		assertFalse("the first file of two is shown", shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
		byte[] kept = Files.readAllBytes(activity.getFileStreamPath("secret").toPath());
		// The stored file may differ in length, so only its last plain.length bytes are compared,
		// and they must not match the plain text.
		assertFalse(Arrays.equals(plain, Arrays.copyOfRange(kept, kept.length - plain.length, kept.length)));
		try (FileOutputStream out = activity.openFileOutput("plain", Context.MODE_PRIVATE);
				FileInputStream in = new FileInputStream(activity.getFileStreamPath("secret"))) {
			SymEncrypt.decrypt(out, in);
		}
		assertArrayEquals(plain, Files.readAllBytes(activity.getFileStreamPath("plain").toPath()));
	}

	@Test
	public void aNewerCopyIsOfferedAndAMissingOneReported() throws Exception {
		signIn(onPremises());
		view("Employee Handbook", 1);
		// data is the stub server's folder. Rewriting the file and moving its time 5 seconds ahead
		// makes it newer than the stored copy, so opening asks to update.
		File file = new File(data, "docs/handbook.txt");
		Files.write(file.toPath(), "Employee Handbook, second edition\n".getBytes());
		file.setLastModified(System.currentTimeMillis() + 5000);
		open("Employee Handbook");
		assertEquals(top().getString(R.string.Ask_update_doc), CatalogTest.message());
		host.click("OK");
		assertEquals("Employee Handbook, second edition\n", text(opened(2)));
		Files.write(file.toPath(), "Employee Handbook, third edition\n".getBytes());
		file.setLastModified(System.currentTimeMillis() + 10000);
		open("Employee Handbook");
		assertEquals(top().getString(R.string.Ask_update_doc), CatalogTest.message());
		// Deleting the file before OK makes the update download fail with a toast. The next open
		// finds the remote copy missing, and OK still opens the stored second edition.
		assertTrue(file.delete());
		host.click("OK");
		assertTrue(host.until(() -> top().getString(R.string.Detail_GET_DOCUMENT_ERROR).equals(ShadowToast.getTextOfLatestToast())));
		open("Employee Handbook");
		assertEquals(top().getString(R.string.Remote_Resource_Unavailable), CatalogTest.message());
		host.click("OK");
		assertEquals("the failed update kept the stored copy", "Employee Handbook, second edition\n", text(opened(3)));
	}

	@Test
	public void aUncDocumentInSaasModeComesFromItsOwnUrl() throws Exception {
		// Changing ResourceType from 4 to 6 on the sales entry makes it a UNC document. In SaaS
		// mode it is fetched from its own Url and stored as 12_sales.txt.
		edit("catalog-saas.json", "\"ResourceType\": 4,\n   \"Url\": \"{server}/docs/sales.txt\"",
				"\"ResourceType\": 6,\n   \"Url\": \"{server}/docs/sales.txt\"");
		ItMobileMain main = signIn(server.base());
		host.tap(main.getListImageButton());
		host.click("Sales");
		assertEquals(new String(Files.readAllBytes(new File(data, "docs/sales.txt").toPath())), text(view("Sales Deck", 1)));
		assertTrue(top().getFileStreamPath("12_sales.txt").exists());
	}

	@Test
	public void aUncDocumentComesFromTheServerWithItsVersion() throws Exception {
		signIn(onPremises());
		// Index 3 of the unfiltered documents is the quarterly report, matching the order pinned
		// in CatalogTest.
		Content report = LDPackageManager.getInstance().GetCurrentDocContents(-1).get(3);
		assertEquals("its icon is the server's thumbnail", "Quarterly Report", report.Name);
		assertTrue(report.Icon != null);
		view("Quarterly Report", 1);
		File file = new File(data, "docs/quarterly.txt");
		// The stored version for id 8 is the remote file's modification time in milliseconds.
		// Moving that time later therefore makes the next open offer an update.
		assertEquals(String.valueOf(file.lastModified()), LDSettings.GetContentVersion("8"));
		view("Quarterly Report", 2);
		file.setLastModified(System.currentTimeMillis() + 5000);
		open("Quarterly Report");
		assertEquals(top().getString(R.string.Ask_update_doc), CatalogTest.message());
	}

	@Test
	public void autoPushedDocumentsDownloadOneAfterAnother() throws Exception {
		// Two entries with AccessibilityType 18 are put at the front of Contents, and the test
		// expects them to download without being opened. Entry 20 points to a file the server does
		// not have.
		edit("catalog-onpremises.json", "\"Contents\": [", "\"Contents\": [{\"ID\":10,\"Name\":\"Fire Plan\",\"ResourceType\":4,"
				+ "\"Url\":\"{server}/docs/spec.txt\",\"Version\":\"\",\"Publisher\":\"\",\"Description\":\"\",\"AccessibilityType\":18},"
				+ "{\"ID\":20,\"Name\":\"Old Plan\",\"ResourceType\":4,"
				+ "\"Url\":\"{server}/docs/gone.txt\",\"Version\":\"\",\"Publisher\":\"\",\"Description\":\"\",\"AccessibilityType\":18},");
		signIn(onPremises());
		// Waiting for 9_safety.txt shows that the missing gone.txt did not stop the documents
		// after it. served lists spec then safety, in that order.
		assertTrue("one not to be had stops none after it", host.until(() -> top().getFileStreamPath("9_safety.txt").exists()));
		assertEquals(Arrays.asList("spec.txt", "safety.txt"), server.served.subList(0, 2));
		assertTrue(top().getFileStreamPath("10_spec.txt").exists());
		assertFalse(top().getFileStreamPath("20_gone.txt").exists());
		assertFalse("nothing opens", host.external.size() > 0);
		assertTrue("the last one done, the notification goes", host.until(() -> shadowOf((NotificationManager) top()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty()));
		view("Employee Handbook", 1);
		// The pushed safety file is removed from the server before the relaunch. Opening the
		// stored handbook must still work afterwards.
		assertTrue(new File(data, "docs/safety.txt").delete());
		host.finishAll();
		host.launch();
		assertTrue(host.until(() -> shows("Employee Handbook")));
		assertEquals("a pushed one gone is no other's error", HANDBOOK, text(view("Employee Handbook", 2)));
	}

	@Test
	public void storedDocumentsThatLeaveTheCatalogAreDeleted() throws Exception {
		signIn(onPremises());
		view("Employee Handbook", 1);
		File stored = top().getFileStreamPath("3_handbook.txt");
		assertTrue(stored.exists());
		// A new name keeps id 3, so the stored file stays. Only changing the id to 30 leaves
		// 3_handbook.txt without a catalog entry, and the next launch deletes it.
		edit("catalog-onpremises.json", "\"Name\": \"Employee Handbook\"", "\"Name\": \"Old Handbook\"");
		host.finishAll();
		host.launch();
		assertTrue(host.until(() -> shows("Old Handbook")));
		assertTrue("still in the catalog", stored.exists());
		edit("catalog-onpremises.json", "\"ID\": 3,", "\"ID\": 30,");
		host.finishAll();
		host.launch();
		assertTrue(host.until(() -> !stored.exists()));
	}

	private void open(String name) {
		host.click(name);
		host.click("app_viewer");
	}

	private Intent view(String name, int views) {
		open(name);
		return opened(views);
	}

	/** The views'th document opened for another app to show. */
	private Intent opened(int views) {
		// views counts from 1 across the whole test, so this waits until that many intents exist.
		assertTrue(host.until(() -> host.external.size() >= views));
		Intent intent = host.external.get(views - 1);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	/** The document as the viewer reads it. */
	private String text(Intent opened) throws Exception {
		// Reads through the content resolver, the same path a viewer takes, so the result is the
		// decrypted text.
		try (InputStream in = top().getContentResolver().openInputStream(opened.getData())) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * served has one entry per download, so this counts how often that file was fetched.
	 */
	private int count(String name) {
		int count = 0;
		for (String served : server.served) {
			count += served.equals(name) ? 1 : 0;
		}
		return count;
	}
}
