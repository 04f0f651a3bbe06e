/*
 * Serves private files read only through content URIs of this authority. getUri turns a file into
 * a URI that keeps only the file's name. openFile maps the last path segment back to the file of
 * that name in the app's private files folder. getType takes the MIME type from the extension. The
 * query and change operations return null or 0.
 */
package com.mellalin.itmarket;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the decrypted copy of a document to the viewer that the opening intent grants it, so
 * that the copy stays private: content://com.mellalin.itmarket.documents/NAME reads the private
 * file NAME, read only.
 */
public class DocumentProvider extends ContentProvider {
	static final String AUTHORITY = "com.mellalin.itmarket.documents";

	static Uri getUri(File file) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.appendPath(file.getName()).build();
	}

	@Override
	public boolean onCreate() {
		// Nothing is prepared here, because every call works out its file from the URI.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// getFileStreamPath takes no separators: the file lies in the private folder itself
		File file = getContext().getFileStreamPath(uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The lookup uses the lowercase extension, so REPORT.PDF and report.pdf are looked up
		// alike. A name without a dot gives "", and MimeTypeMap returns null for an extension it
		// does not know.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				Utilities.getExtension(uri.getLastPathSegment()).toLowerCase());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
