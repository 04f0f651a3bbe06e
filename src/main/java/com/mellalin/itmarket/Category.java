/*
 * Serializable category record with an ID, a name and icon strings; compareTo sorts categories by
 * name.
 */
package com.mellalin.itmarket;

import java.io.Serializable;

public class Category implements Serializable, Comparable<Category>{

	static final String CATE_SELECTED_ICON = "SelectedIcon";
	static final String CATE_ICON = "Icon";
	static final String CATE_FOLDER = "Folder";
	static final String CATE_NAME = "Name";


	private static final long serialVersionUID = 1L;

	public int ID;
	public String Name;
	public String Icon;
	public String SelectedIcon;
	
	/**
	 * Uses String.compareTo, so ordering is case-sensitive, with uppercase letters before
	 * lowercase.
	 */
	@Override
	public int compareTo(Category other) {
		return this.Name.compareTo(other.Name);
	}
}
