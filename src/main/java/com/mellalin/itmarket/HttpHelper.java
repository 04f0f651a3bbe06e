/*
 * Drains the entity of an Apache HttpClient response in one of two ways. request reads it line by
 * line as UTF-8 into a string. requestFile passes it to SymEncrypt.encrypt, together with the
 * entity's declared length for progress, and writes the result to a file in private storage. Both
 * methods close the streams they open, even when reading fails.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Reads server responses, as text or into an encrypted private file.
 */
public class HttpHelper {

	/**
	 * The body as text, each line followed by "\n"; "" when there is no body.
	 */
	static String request(HttpResponse response) throws IOException {
		StringBuilder result = new StringBuilder();
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line ends, so a body using \r\n comes back with \n only. A
					// body without a final newline gains one.
					result.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
		}
		return result.toString();
	}

	/**
	 * Stores the body encrypted in the private file fileName; see SymEncrypt.encrypt for the
	 * handler and notification.
	 */
	static void requestFile(HttpResponse response, String fileName, Activity activity,
			Handler handler, DownloadNotification notification) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			// getContentLength gives -1 when the length is unknown. encrypt then posts no
			// percentages along the way, only the final 100.
			SymEncrypt.encrypt(out, in, handler, notification, (int) entity.getContentLength());
		} finally {
			out.close();
			in.close();
		}
	}
}
