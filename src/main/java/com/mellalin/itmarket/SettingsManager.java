/*
 * A lazily created singleton holding the last Settings object. NavigationFragment stores the
 * server's reply after each catalog load and reads IsEnableMyDevices on the UI thread.
 */
package com.mellalin.itmarket;

/**
 * Keeps the settings the server sent last.
 */
public class SettingsManager {
	private static SettingsManager instance;
	private Settings m_settings;

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	public void SetSettings(Settings settings) {
		m_settings = settings;
	}

	/**
	 * False until the server has sent settings that enable My Devices.
	 */
	public boolean IsEnableMyDevices() {
		return m_settings != null && m_settings.myDevicesEnabled;
	}
}
