/*
 * Catalog data read from the server's JSON; parse in PackageManager fills these public fields by
 * name.
 */
package com.mellalin.itmarket;

import java.util.List;

public class Package {
	public String Settings;
	public List<Category> Categories;
	public List<Content> Contents;
	public List<CategoryContents> CategoryContents;
	public String folderTree;
	public int GPS_report_frequency;
	public String Lang;
	
	Package() {
		
	}
}
