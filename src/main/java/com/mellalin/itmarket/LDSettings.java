/*
 * Static helpers over LDFileProperties that store login credentials, the server, the catalog,
 * per-app versions and per-content versions in named property files. Methods that take an Activity
 * use it directly, while the version methods use the Activity stored by SetApp, so SetApp must be
 * called first. SaaS mode is decided from the stored server URL.
 */
package com.mellalin.itmarket;

import android.app.Activity;

public class LDSettings {
	private static final String m_FileName = "settings";
	private static final String m_ServerTag = "server";
	private static final String m_UserNameTag = "username";
	private static final String m_PasswordTag = "password";
	private static final String m_CatalogFileName = "catalog";
	private static final String m_AppVersionFileName = "AppVersion";
	private static final String m_DocumentVersion = "DocumentVersion";
	private static Activity ItMobileMainapp;
	/**
	 * Any failure in reading the server or checking it yields false, so an empty or unreadable
	 * settings file means on-premise mode.
	 */
	public static boolean IsSaasMode(Activity app) {
		boolean ok = false;
		try {
			String serverUrl = LDSettings.GetServer(app);
			ok = ItMobileSettings.IsSaasMode(serverUrl);
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	public static String GetUserName(Activity app)
			throws LDFilePropertiesException {
		String username = LDFileProperties.getProperty(app, m_FileName,
				m_UserNameTag);

		return username;
	}

	public static String GetPassword(Activity app)
			throws LDFilePropertiesException {
		String password = LDFileProperties.getProperty(app, m_FileName,
				m_PasswordTag);
		return password;
	}

	public static String GetServer(Activity app)
			throws LDFilePropertiesException {
		String server = LDFileProperties.getProperty(app, m_FileName,
				m_ServerTag);
		return server;
	}

	public static void SaveCreds(Activity app, String username,
			String password, String server) throws LDFilePropertiesException {
		// A null argument leaves the stored value as it is, which removeSettings relies on to skip
		// the password.
		if (username != null) {
			LDFileProperties.setProperty(app, m_FileName, m_UserNameTag,
					username);
		}
		if (password != null) {
			LDFileProperties.setProperty(app, m_FileName, m_PasswordTag,
					password);
		}
		if (server != null) {
			LDFileProperties.setProperty(app, m_FileName, m_ServerTag, server);
		}
	}

	/**
	 * Removes the settings, app version and catalog files,
	 * keeping the username and server.
	 */
	public static void removeSettings(Activity app) throws LDFilePropertiesException {
		//read username
		String username = GetUserName(app);
		//read server
		String server = GetServer(app);

		app.deleteFile(m_FileName);
		app.deleteFile(m_AppVersionFileName);
		app.deleteFile(m_CatalogFileName);

		//save username and server
		SaveCreds(app, username, null, server);
	}

	public static void SaveCatalog(Activity app, String catalog)
			throws LDFilePropertiesException {
		// The catalog is stored under the username key, but in its own catalog file; GetCatalog
		// reads the same key back.
		LDFileProperties.setProperty(app, m_CatalogFileName, m_UserNameTag,
				catalog);
	}

	public static String GetCatalog(Activity app)
			throws LDFilePropertiesException {
		String catalog = LDFileProperties.getProperty(app, m_CatalogFileName,
				m_UserNameTag);

		return catalog;
	}

	public static void SetApp(Activity app) {
		ItMobileMainapp = app;
	}

	public static Activity GetApp() {
		return ItMobileMainapp;
	}

	/**
	 * Uses the Activity stored by SetApp, not a passed one; values are keyed by app name in the
	 * AppVersion file, which GetUpdateContents reads and writes.
	 */
	public static void SaveAppVersion(String appName, String appVersion)
			throws LDFilePropertiesException {
		LDFileProperties.setProperty(ItMobileMainapp, m_AppVersionFileName,
				appName, appVersion);
	}

	public static String GetAppVersion(String appName)
			throws LDFilePropertiesException {
		String applicationVersion = LDFileProperties.getProperty(
				ItMobileMainapp, m_AppVersionFileName, appName);

		return applicationVersion;
	}

	/**
	 * Keyed by content ID in the DocumentVersion file; it also relies on SetApp having been
	 * called.
	 */
	public static void SaveContentVersion(String ContentID, String version)
			throws LDFilePropertiesException {
		LDFileProperties.setProperty(ItMobileMainapp, m_DocumentVersion,
				ContentID, version);
	}

	public static String GetContentVersion(String ContentID)
			throws LDFilePropertiesException {
		String Version = LDFileProperties.getProperty(ItMobileMainapp,
				m_DocumentVersion, ContentID);

		return Version;
	}

}
