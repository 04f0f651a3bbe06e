/*
 * Keeps the app's settings as string properties in a private file, with static getters and setters
 * that each go through ItMobileFileProperties, so every call reads or rewrites the file. It also
 * checks credentials or anonymous login with the server through itmarketClient and stores the
 * outcome as a flag that CheckCreds reads. Threads can wait on a shared lock until credentials are
 * handled or the settings are removed.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.util.Log;

public class ItMobileSettings {
    /**
     * Codes tryAuthicate can return; it parses the server's reply as one of these and falls back
     * to 500.
     */
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_AUTH_FAILED = 401;
    public static final int STATUS_OK = 200;
    public static final int STATUS_LOGIN_USER_NOT_ALLOW = 403;
    public static final int STATUS_UNKNOWN_ERROR = 500;
    public static final int STATUS_NOT_IMPLEMENTED = 501;
    public static final int STATUS_DEVICE_NOT_FOUND = 502;
    public static final int STATUS_CONTENT_NOT_FOUND = 503;
    public static final int STATUS_CONFIG_NOT_FOUND = 504;
    public static final int STATUS_CSA_LDAP_ERROR = 506;
    public static final int STATUS_LDAP_NOT_CONFIG = 505;
    public static final int STATUS_LDAP_NEED_CREDENTIAL = 508;

    static String GetDefaultServerAddress() {
        return m_DefaultServerAddress;
    }

    /**
     * True for any non-null server string that does not contain the fixed host fragment, false for
     * null. tryAuthicate sends the device ID only when this is true.
     */
    static boolean IsSaasMode(String server) {
        return (server != null) && (server.indexOf("launchpad.cloud") == -1);
    }

    public static final String LOGIN_STATUS_TRUE = "true";
    public static final String LOGIN_STATUS_FALSE = "false";
    public static final String LOGIN_STATUS_NOW = "loginNow";
    public static final String LOGIN_STATUS_ENROLL = "enrollRequired";
    public static final String LOGIN_STATUS_EXCEPTION = "exception";
    /**
     * Held only in memory, so it goes back to false when the process restarts.
     */
    static boolean _accessUntrusted = false;

    static boolean IsAccessUntrusted() {
        return _accessUntrusted;
    }

    static void setAccessUnTrusted(boolean isAccess) {
        _accessUntrusted = isAccess;
    }

    /**
     * True only if the stored flag equals "true", ignoring case; a missing file or key gives
     * false.
     */
    static boolean CheckCreds(Activity app) {
        boolean result = false;

        String authresult = ItMobileFileProperties.getProperty(app, m_FileName, auth_result);

        if (authresult != null) {
            if ("true".compareToIgnoreCase(authresult) == 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * notifyCredWaitThread or removeSettings wakes threads waiting in waitPassCred. A notify sent
     * before a wait begins wakes nothing, so the wait must start first.
     */
    static Object credLock = new Object();

    static void notifyCredWaitThread() {
        synchronized (credLock) {
            credLock.notifyAll();
        }
    }

    static void waitPassCred() {
        synchronized (credLock) {
            try {
                // wait releases credLock while blocked, which lets the notifying thread enter its
                // synchronized block.
                credLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.v(tag, "waitPassCred error" + e.getMessage());
            }
        }
    }

    private static final String tag = "ItMobileSettings";
    private static final String m_FileName = "settings";
    private static final String m_UserNameTag = "username";
    private static final String m_PasswordTag = "password";
    private static final String m_ServerTag = "server";
    private static final String m_SyncRateTag = "syncrate";
    private static final String m_FirstRunTag = "isfirstrun";
    private static final String m_LastSyncDateTag = "lastsyncdata";
    private static final String m_DemoModeTag = "demomode";
    private static final String m_DefaultServerAddress = "https://sds.example";

    static String GetLastSyncDate(Activity app) {
        return ItMobileFileProperties.getProperty(app, m_FileName, m_LastSyncDateTag);
    }

    static void SetLastSyncDate(Activity app, String value) {
        ItMobileFileProperties.setProperty
                (app, m_FileName, m_LastSyncDateTag, value);
    }

    /**
     * Integer.decode also reads hex and octal forms, so "0x10" gives 16 and "010" gives 8. A
     * missing value or text that cannot be parsed leaves -1.
     */
    static int GetSyncRate(Activity app) {
        int result = -1;

        String syncRateString = ItMobileFileProperties.getProperty(app, m_FileName, m_SyncRateTag);
        if (syncRateString != null && syncRateString != "") {
            try {
                result = Integer.decode(syncRateString);
            } catch (NumberFormatException ex) {

            }
        }

        return result;
    }

    /**
     * Writes the number as text under the same key as the String overload.
     */
    static void SetLastSyncDate(Activity app, Integer value) {
        String stringValue = value.toString();
        ItMobileFileProperties.setProperty
                (app, m_FileName, m_LastSyncDateTag, stringValue);
    }

    /**
     * Only the exact lowercase "true" counts here, unlike CheckCreds, which ignores case.
     */
    static boolean GetDemoMode(Activity app) {
        boolean result = false;

        String demoMode = ItMobileFileProperties.getProperty(app, m_FileName, m_DemoModeTag);
        if (null != demoMode) {
            result = demoMode.equals("true");
        }

        return result;
    }

    static void SetDemoMode(Activity app, boolean value) {
        ItMobileFileProperties.setProperty
                (app, m_FileName, m_DemoModeTag, (value) ? "true" : "false");
    }

    private static final String m_SigninAnonymous = "signinAnonymous";
    private static final String auth_result = "authresult";
    private static final String m_CatalogFileName = "catalog";


    static boolean GetSigninAnonymous(Activity app) {
        boolean result = false;
        String demoMode = ItMobileFileProperties.getProperty(app, m_FileName, m_SigninAnonymous);
        if (null != demoMode) {
            result = demoMode.equals("true");
        }
        return result;
    }

    static void SetSigninAnonymous(Activity app, boolean value) {
        ItMobileFileProperties.setProperty
                (app, m_FileName, m_SigninAnonymous, String.valueOf(value));
    }

    static String GetUserName(Activity app) {
        return ItMobileFileProperties.getProperty(app, m_FileName, m_UserNameTag);
    }

    static void SetUserName(Activity app, String username) {
        ItMobileFileProperties.setProperty(app, m_FileName, m_UserNameTag, username);
    }

    static String GetPassword(Activity app) {
        return ItMobileFileProperties.getProperty(app, m_FileName, m_PasswordTag);
    }

    static void SetPassword(Activity app, String password) {
        ItMobileFileProperties.setProperty(app, m_FileName, m_PasswordTag, password);
    }

    static String GetServer(Activity app) {
        return ItMobileFileProperties.getProperty(app, m_FileName, m_ServerTag);
    }

    static void SetServer(Activity app, String server) {
        ItMobileFileProperties.setProperty(app, m_FileName, m_ServerTag, server);
    }

    /**
     * Defaults to true when no value is stored, so a new or removed settings file reads as a first
     * run.
     */
    static boolean GetFirstRun(Activity app) {
        boolean result = true;

        String firstrun = ItMobileFileProperties.getProperty(app, m_FileName, m_FirstRunTag);
        if (null != firstrun) {
            result = firstrun.equals("true");
        }

        return result;
    }

    static void SetFirstRun(Activity app, boolean value) {
        ItMobileFileProperties.setProperty
                (app, m_FileName, m_FirstRunTag, (value) ? "true" : "false");
    }

    /**
     * Three separate writes, each reloading and rewriting the file; a failure in one does not stop
     * the others.
     */
    static void SaveCreds(Activity app, String userName, String password, String server) {
        ItMobileFileProperties.setProperty(app, m_FileName, m_UserNameTag, userName);
        ItMobileFileProperties.setProperty(app, m_FileName, m_PasswordTag, password);
        ItMobileFileProperties.setProperty(app, m_FileName, m_ServerTag, server);
    }

    /**
     * Deleting the file returns every getter to its default, such as null names, a sync rate of -1
     * and first run true. It also wakes all threads blocked in waitPassCred.
     */
    static void removeSettings(Activity app) {
        app.deleteFile(m_FileName);
        synchronized (credLock) {
            credLock.notifyAll();
        }
    }

    /**
     * The catalog goes to its own file, stored under the same key name as the user name.
     */
    static void SaveCatalog(Activity app, String catalog) {
        ItMobileFileProperties.setProperty(app, m_CatalogFileName, m_UserNameTag, catalog);
    }

    static String GetCatalog(Activity app) {
        return ItMobileFileProperties.getProperty(app, m_CatalogFileName, m_UserNameTag);
    }

    static void SetAuth(Activity activity) {
        ItMobileFileProperties.setProperty(activity, m_FileName, auth_result, "true");
    }

    static void ClearAuth(Activity activity) {
        ItMobileFileProperties.setProperty(activity, m_FileName, auth_result, "false");
    }

    static int tryAuthicate(Activity activity, String userName, String password, String server) {
        return tryAuthicate(activity, userName, password, server, 0);
    }

    /**
     * A null or empty server, or a null name or password, returns 500 at once without touching the
     * stored flag. A null reply leaves 500 and stores "false", and a reply of "200" stores "true".
     * A reply that is not an integer throws, so the flag stays as it was and 500 is returned.
     */
    static int tryAuthicate
            (Activity activity, String userName, String password, String server, int timeout) {
        int result = STATUS_UNKNOWN_ERROR;
        if ((server == null) || server.equals("") ||
                (userName == null) || (password == null)) {
            return result;
        }


        try {

            itmarketClient client = itmarketClient.createClient(server, timeout);

            String udid = "";
            if (IsSaasMode(server))
                udid = android.provider.Settings.Secure.getString(
                        activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String serializedJSONObject = client.getCatalog(userName, password, udid, true);
            if (serializedJSONObject != null) {
                result = Integer.parseInt(serializedJSONObject);
            }
            ItMobileFileProperties.setProperty
                    (activity, m_FileName, auth_result, String.valueOf(result == STATUS_OK));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Always sends the device ID. Returns the server's reply unchanged, or null for an empty
     * server, a null reply or any exception.
     */
    static String tryCanAnonymousLogin(Activity activity, String server, int timeout) {
        String result = null;
        if ((server == null) || server.equals("")) {
            return result;
        }

        try {
            itmarketClient client = itmarketClient.createClient(server, timeout);
            String udid = android.provider.Settings.Secure.getString(
                    activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String serializedJSONObject = client.canAnonymousLogin(udid);
            if (serializedJSONObject != null) {
                result = serializedJSONObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
