/*
 * Keeps one shared list of the user's devices and runs the server calls behind the devices screen.
 * Each call reads the server address and credentials from LDSettings and builds a fresh client.
 * downloadMydevicesAsyc runs the download on a background thread and reports to an ItMobileMain
 * activity when it finishes; after that, getMyDevices returns the list.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

public class MyDevicesManager {
	private static MyDevicesManager manager;
	/**
	 * Null until the first download assigns it; each download replaces it with whatever the client
	 * returns.
	 */
	List<MyDeviceItem> mydevices;
	
	private MyDevicesManager() {
	
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MyDevicesManager getInstance() {
		if( manager == null) {
			manager = new MyDevicesManager();
		}
		
		return manager;
	}
	
	
	/**
	 * Exceptions from the settings or the client reach the caller, and the list is left as it was.
	 */
	public void downloadMydevices(Activity activity) throws Exception
	{
		String server = LDSettings.GetServer(activity);
		String userName = LDSettings.GetUserName(activity);
		String password = LDSettings.GetPassword(activity);
		
		itmarketClient client = itmarketClient.createClient(server);
		mydevices =
			client.getMyDevices(userName, password);
	}
	
	public void downloadMydevicesAsyc(Activity activity, ProgressDialog dlg) {
		new downloadMydevicesAsyc(activity, dlg).execute();
	}
	
	public List<MyDeviceItem> getMyDevices() {
		return mydevices;
	}
	
	/**
	 * Runs the network call on the calling thread. The listener is called once for the wipe, lock
	 * and unlock actions, or with false on any exception. Other action values never call it.
	 */
	public void doDeviceAction(Activity activity, MyDeviceItem device, DeviceManagementEventListener listner, int actionType) {
		boolean ret = false;
		
		try {
			String username = LDSettings.GetUserName(activity);
			String password = LDSettings.GetPassword(activity);
			String server = LDSettings.GetServer(activity);
			
			itmarketClient client =itmarketClient.createClient(server);
			

			switch( actionType ) {
			case itmarketClient.ACTION_WIPE: { 
				ret = client.wipeDevice(username, password, device);  
				listner.onResult(ret);
				break;
			}
			case itmarketClient.ACTION_LOCK: {
				ret = client.lockDevice(username, password, device);
				listner.onResult(ret);
				break;
			}
			
			case itmarketClient.ACTION_REMOVE_LOCK: {
				ret = client.unlockDevice(username, password, device);
				listner.onResult(ret);
				break;
			}
			}
		}
		catch( Exception ex) {
			listner.onResult(false);
		}
	}
	
    class downloadMydevicesAsyc extends AsyncTask<Void, Void, Boolean> {
    	private Activity activity;
    	private ProgressDialog dlg;
    	public downloadMydevicesAsyc(Activity activity, ProgressDialog dlg) {
    		this.activity = activity;
    		this.dlg = dlg;
    	}
    	
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed only while the activity is not finishing.
			if( dlg != null && activity.isFinishing() == false)
				dlg.dismiss();

			// Both a clean download and a non-null list are needed, so a null list from the client
			// also leads to the logout dialog. The activity must be an ItMobileMain, or the cast
			// throws.
			if( result && mydevices != null) {
				((ItMobileMain)activity).sendMessage(ItMobileMain.MYDEVICES);
			}
			else {
				((ItMobileMain)activity).showLogoutDialog(R.string.info_permission_server_unavailable_txt);
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			
			try {
				downloadMydevices(activity);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}    	
    }
}
