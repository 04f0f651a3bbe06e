/*
 * Links one category ID to the IDs of the contents it holds.
 */
package com.mellalin.itmarket;

import java.util.List;

public class CategoryContents {
	public int CategoryID;
	public List<Integer> ContentIDs;
}
