/*
 * Small static helpers for sign-in and content handling. They check an e-mail-style user name and
 * take its domain, find a domain's server in a TXT record through the IDNS lookup, and format .NET
 * JSON dates. They also percent-encode characters outside a fixed URL-safe set and take a file's
 * extension.
 */
package com.mellalin.itmarket;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Helpers for e-mail style sign-in, server dates, URLs and file names.
 */
public class Utilities {
	/**
	 * Label of the TXT record that publishes a domain's server address, e.g.
	 * _ldlaunchpad.example.com.
	 */
	public static final String LDLAUNCHPAD = "_ldlaunchpad";

	private static final String tag = "Utilities";
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	// .NET JSON dates: "/Date(1325376000000)/" or "/Date(1325376000000+0800)/"
	private static final Pattern NET_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
	private static final String URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

	static boolean isValidEmailAddress(String address) {
		// Spaces at either end are trimmed first, and matches() requires the whole remaining
		// string to fit the pattern.
		return address != null && EMAIL.matcher(address.trim()).matches();
	}

	/**
	 * The domain part of an e-mail address.
	 */
	static String getHostname(String address) {
		// Takes everything after the last @. An address without @ is therefore returned whole,
		// only trimmed.
		return address.substring(address.lastIndexOf('@') + 1).trim();
	}

	/**
	 * The server address that the domain publishes in the TXT record of service.domain. The
	 * domain itself is returned when nothing is published or the lookup fails.
	 */
	static String DNSLookup(String domain, String service, IDNS dns) {
		try {
			// For service LDLAUNCHPAD and domain corp.example.com, this queries
			// _ldlaunchpad.corp.example.com.
			Record[] records = dns.getLookup(service + "." + domain, Type.TXT).run();
			if (records != null) {
				for (Record record : records) {
					if (record instanceof TXTRecord && !((TXTRecord) record).getStrings().isEmpty()) {
						// The first TXT record that holds any strings decides, and only its first
						// string is used.
						return ((TXTRecord) record).getStrings().get(0).trim();
					}
				}
			}
		} catch (Exception e) {
			// Any exception, from the lookup or from reading its records, is only logged, and the
			// method falls through to return the domain.
			Log.v(tag, "DNS lookup of " + domain + " failed: " + e);
		}
		return domain;
	}

	/**
	 * The server's .NET date as local date and time text; any other text is returned as it is.
	 */
	static String parseDateStr(String date) {
		if (date == null) {
			return null;
		}
		Matcher matcher = NET_DATE.matcher(date);
		if (!matcher.find()) {
			return date;
		}
		// Only the milliseconds group is used and the offset group is ignored, since the number
		// already counts milliseconds since the epoch in UTC. For example, /Date(0)/ prints the
		// epoch in the device's time zone. find() also accepts the pattern with other text around
		// it.
		return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(matcher.group(1))));
	}

	/**
	 * Escapes the characters of a decoded URL that may not stand in a URL, such as spaces.
	 */
	static String encodeUrl(String url) {
		StringBuilder result = new StringBuilder();
		try {
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				// Characters in URL_SAFE, reserved ones included, pass unchanged. % is not in the
				// set, so an already encoded %20 becomes %2520.
				if (URL_SAFE.indexOf(c) >= 0) {
					result.append(c);
				} else {
					// A surrogate pair is encoded as one code point. For example, U+1F600 becomes
					// %F0%9F%98%80, while a space becomes %20.
					int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
					for (byte b : url.substring(i, end).getBytes("UTF-8")) {
						result.append(String.format("%%%02X", b & 0xff));
					}
					// Skips the low surrogate just taken; the loop's i++ then moves past the pair.
					i = end - 1;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// The Java platform must support UTF-8, so this branch is never taken.
			return url;
		}
		return result.toString();
	}

	/**
	 * The extension of the last path segment without the dot, "" when it has none.
	 */
	static String getExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Only the last segment counts, so a dot in a folder name is ignored. For example,
		// /a.b/readme gives "" and /docs/x.tar.gz gives gz.
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
