/*
 * Categories of content: apps, documents, links, or unknown.
 */
package com.mellalin.itmarket;

public enum ContentType {
	Apps, Docs, Links, Unknown,
}
