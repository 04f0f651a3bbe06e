/*
 * Downloads the user's catalog using the stored server address and credentials, saves the raw JSON
 * through LDSettings and turns it into a Package. Every failure ends in a null result rather than
 * an exception.
 */
package com.mellalin.itmarket;

import android.app.Activity;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;

/**
 * PackageManager class used for Package download, retrieval
 * 
 */
public class PackageManager implements IPackageManager {
	Activity m_Activity = null;
	String m_Server = null;
	String tag = "PackageManager";
	PackageManager(Activity a,String Server) {
		m_Activity = a;
		m_Server = Server;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mellalin.itmarket.IPackageManager#GetPackage(android.app.Activity)
	 */
	@Override
	public Package GetPackage(Activity app) {
			return tryDownload(app);
	}

	Package tryDownload(Activity a) {
		Package ret = null;
		String Server = null;
		String UserName = null;
		String Password = null;

		try {
			Server = LDSettings.GetServer(a);
			UserName = LDSettings.GetUserName(a);
			Password = LDSettings.GetPassword(a);
		} catch (LDFilePropertiesException e1) {
			e1.printStackTrace();
		}
		
		// An empty user name or password passes this check; only a missing value, or an empty
		// server address, stops the download.
		if (Server == null 
			|| Server.equals("")
			|| UserName == null
			|| Password == null) {			
				return ret;
		}
		
		try {

			itmarketClient client = itmarketClient.createClient(Server);
			String udid = "";
			
			// Outside SaaS mode the device id is sent as an empty string.
			if(LDSettings.IsSaasMode(a)) {
				udid = android.provider.Settings.Secure.getString(a.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
			
			String catalog = client.getCatalog(UserName, Password, udid, false);
	
			if (catalog != null) {
				//Also keep the json on the disk
				LDSettings.SaveCatalog(a, catalog);
				
				// The JSON is saved before parsing, so a catalog that fails to parse is still on
				// disk while the call returns null.
				ret = parse(catalog);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret ;
	}

	/**
	 * Reads a catalog as the server sends it.
	 */
	static Package parse(String catalog) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are skipped instead of failing the whole read.
		mapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		ObjectReader reader = mapper.reader(Package.class);
		return reader.readValue(catalog);
	}
}
