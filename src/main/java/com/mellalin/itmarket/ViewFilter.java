/*
 * A process-wide singleton holding the chosen content filter as an int. It starts at ALL (0),
 * reset returns it there, and setFilter takes any value unchecked.
 */
package com.mellalin.itmarket;

/**
 * The content shown: 0 All, 1 Apps, 2 Docs, 3 Links, 4 Devices.
 */
public class ViewFilter {
	public static final int ALL = 0;
	private static ViewFilter instance;
	private int m_filter = ALL;

	public static synchronized ViewFilter getInstance() {
		if (instance == null) {
			instance = new ViewFilter();
		}
		return instance;
	}

	public int getFilter() {
		return m_filter;
	}

	public void setFilter(int filter) {
		m_filter = filter;
	}

	public void reset() {
		m_filter = ALL;
	}
}
