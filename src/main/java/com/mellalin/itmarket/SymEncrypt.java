/*
 * Encrypts and decrypts streams with AES in CTR mode under one 16-byte key. key() creates that key
 * on first use and keeps it Base64-encoded in private shared preferences of the activity from
 * LDSettings.GetApp. encrypt writes a fresh random 16-byte IV and then the ciphertext; decrypt
 * reads that IV back before decrypting the rest. A stored file is therefore 16 bytes longer than
 * its plain text, and both methods must use the same stored key.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps documents encrypted at rest: AES in counter mode with a key made once for this
 * installation and kept in the app's private preferences. Each file starts with its own IV.
 */
public class SymEncrypt {
	private static final String KEY_FILE = "SymEncrypt";
	private static final String KEY_NAME = "key";
	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;
	private static final int KEY_LENGTH = 16;

	/**
	 * Encrypts in into out. Progress in percent of contentLength goes to the notification when
	 * one is given, and an empty message goes to the handler, when given, once all is written.
	 */
	static void encrypt(FileOutputStream out, InputStream in, Handler handler,
			DownloadNotification notification, int contentLength) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		// CTR makes a keystream from the key and the IV, so each file needs its own IV. The IV is
		// stored unencrypted ahead of the data so that decrypt can rebuild the same keystream.
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		long total = 0;
		byte[] buffer = new byte[8192];
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
		int read;
		while ((read = in.read(buffer)) != -1) {
			// CTR needs no padding, so the output is as long as the input. update may return null
			// when it has nothing to hand back, and write skips that.
			write(out, cipher.update(buffer, 0, read));
			total += read;
			if (notification != null && contentLength > 0) {
				// total is a long, so total * 100 cannot overflow before the division. For
				// example, 4096 bytes read of 16384 posts 25.
				notification.postProgressMsg((int) (total * 100 / contentLength));
			}
		}
		// doFinal hands back any bytes the cipher still holds, which must be written before the
		// file is complete.
		finish(out, cipher);
		if (notification != null) {
			notification.postProgressMsg(100);
		}
		if (handler != null) {
			// Sent after the last write, so the receiver can rely on the file being complete. When
			// a notification is given, its 100 percent message always comes first.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Writes the plain text of what encrypt wrote.
	 */
	static void decrypt(FileOutputStream out, InputStream in) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		// readFully throws EOFException when the input is shorter than the IV, so a partial IV is
		// never used.
		new DataInputStream(in).readFully(iv);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
		byte[] buffer = new byte[8192];
		int read;
		// Reading continues on in directly. DataInputStream keeps no buffer of its own, so no
		// bytes after the IV are lost.
		while ((read = in.read(buffer)) != -1) {
			write(out, cipher.update(buffer, 0, read));
		}
		finish(out, cipher);
	}

	private static void write(OutputStream out, byte[] bytes) throws IOException {
		if (bytes != null) {
			out.write(bytes);
		}
	}

	private static void finish(OutputStream out, Cipher cipher) throws IOException {
		try {
			write(out, cipher.doFinal());
		} catch (GeneralSecurityException e) {
			// Cipher errors are wrapped in IOException, so callers deal with one exception type.
			throw new IOException(e);
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key(), "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Synchronized so that two threads asking at the same time cannot each create and store a
	 * different key. If they could, files written under the first key could not be read.
	 */
	private static synchronized byte[] key() throws IOException {
		Activity app = LDSettings.GetApp();
		if (app == null) {
			// Without this activity there is nowhere to keep the key, so both encrypt and decrypt
			// fail with IOException.
			throw new IOException("no application to keep the key");
		}
		SharedPreferences preferences = app.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		String key = preferences.getString(KEY_NAME, null);
		if (key == null) {
			byte[] bytes = new byte[KEY_LENGTH];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			// commit writes at once, so the key is stored before any data is encrypted under it.
			preferences.edit().putString(KEY_NAME, key).commit();
		}
		return Base64.decode(key, Base64.NO_WRAP);
	}
}
