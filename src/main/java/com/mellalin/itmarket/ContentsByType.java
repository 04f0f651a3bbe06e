/*
 * Groups a list of Content entries under one ContentType.
 */
package com.mellalin.itmarket;

import java.util.List;

public class ContentsByType {
	public ContentType Type;
	public List<Content> Contents;
}
