/*
 * Handles push messaging callbacks from the C2DM base receiver. Each incoming message is prepended
 * with a timestamp to a private text file and shown as a notification that opens the main screen.
 * On registration, the new ID is kept in a static field. It is sent to the server with the device
 * ID only when it differs from the ID saved in a file, and it is saved to that file only after the
 * server answers. ReadFromFile and SaveToFile are the file helpers for both files.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class C2DMReceiver extends C2DMBaseReceiver {
	/**
	 * Passes the sender ID from ItMobileMain to the base receiver.
	 */
	public C2DMReceiver() {
        super(ItMobileMain.SENDER_ID);		
	}

	private static final String TAG = "C2DMReceiver";
	public static final String RegistrationIdFileName="registrationid.txt";
	public static final String ReceivedMessageFileName="c2dm.msg";
	/**
	 * Holds the latest ID from onRegistered, whether or not sending it to the server succeeded.
	 */
	public static String RegistrationId = "";
	
    public C2DMReceiver(String senderId) {
        super(senderId);
    }


    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.v(TAG, "C2DMReceiver message");
    
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String msg = (String)extras.get("msg");
            Log.v(TAG, "The received msg = " + msg);
            
            
            //Save msg
            Date dt = new Date();
            String nowString = dt.toLocaleString();
            
            // Empty when the file is missing or unreadable, since ReadFromFile swallows errors.
            String oldMessages = ReadFromFile(context, ReceivedMessageFileName); 

			String savingMessage = "";
			// Newest first. A first message is stored with "[time]" and the text on separate
			// lines, while later ones are stored as "[time]text" on one line, followed by the
			// older log.
			if(oldMessages.length() > 0)
			{
				savingMessage = "["+nowString + "]"+msg + "\r\n" + oldMessages;
			}
			else
			{
				savingMessage = "["+nowString + "]\r\n"+msg;
			}
			
			SaveToFile(context, ReceivedMessageFileName, savingMessage);
			
            //Notification message
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.icon, msg,System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ItMobileMain.class),0);
			n.setLatestEventInfo(this, getString(R.string.app_name), msg, contentIntent);
			// The fixed ID 0 makes each new message replace the previous notification instead of
			// stacking.
			nm.notify(0, n);
            
            
            
        }
        
    }

    @Override
    public void onError(Context context, String errorId) {
    	Log.v(TAG, "C2DMReceiver error");
    }

    @Override
    public void onRegistered(Context context, String registrationId)
            throws IOException {
    	super.onRegistered(context, registrationId);
    	Log.v(TAG, "C2DMReceiver Register, id : " + registrationId);
    	C2DMReceiver.RegistrationId = registrationId;
    	
    	//Compare to last registration id
    	//If changed, update to MDM Server
    	SendRegistrationIdToMDMServer(context, registrationId);
    }

	@Override
    public void onUnregistered(Context context) {
    	super.onUnregistered(context);
        Log.v(TAG, "C2DMReceiver UnRegister");
    }
	
	private boolean SendRegistrationIdToMDMServer(Context context, String registrationId)
	{
		boolean ret = false;
		
		String oldRegistrationId = C2DMReceiver.ReadFromFile(context, RegistrationIdFileName);
		// ReadFromFile ends every line with "\r\n", so a stored "abc" reads back as "abc\r\n";
		// stripping it lets the equality test below match an unchanged ID.
		while(oldRegistrationId.endsWith("\r\n"))
		{
			oldRegistrationId = oldRegistrationId.substring(0,oldRegistrationId.length() - 2);
		}

		// Returns false both when the ID is unchanged and when sending or saving fails.
		if(!registrationId.equals(oldRegistrationId))
		{
			Log.v(TAG, "registration id changed");
			ret = SendRegistrationId(context, registrationId);
			if(ret)
			{
				//save to file
				ret = SaveToFile(context, RegistrationIdFileName, registrationId);
			}
		}
		
		return ret;
	}

	private boolean SendRegistrationId(Context context, String registrationID)
	{
		boolean ret = false;
		// Credentials and the server address come from the stored settings through this activity.
		Activity activity = LDSettings.GetApp();
		
		String deviceID = Settings.System.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		String params = "deviceID=" + deviceID + "&registrationID=" + registrationID;
		
		try
		{
			String username = LDSettings.GetUserName(activity);
			String password =LDSettings.GetPassword(activity);
			String server = LDSettings.GetServer(activity);
			
			itmarketClient client = itmarketClient.createClient(server);
			
			String result = client.SendRegistrationId(username, password, params);
			
			// Any non-null reply counts as success; the reply's content is not checked.
			if(result != null)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		catch(Exception ex)
		{
			// not saved as sent: the next registration sends it again
			Log.v(TAG, "SendRegistrationId failed: " + ex);
		}
		
		return ret;
	}


	/**
	 * Returns the whole file with each line ended by "\r\n", whatever its original line ending.
	 * Returns an empty string on any failure, such as a missing file.
	 */
	public static String ReadFromFile(Context context, String filename)
	{
		String ret = "";
		
		try {
			FileInputStream inputStream = context.openFileInput(filename );

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString + "\r\n");
				}
				bufferedReader.close();

				ret = stringBuilder.toString();
				
			}
		}
		catch (Exception e) {
		} 

		return ret;
	}
	
	public static boolean SaveToFile(Context context, String filename, String msg)
	{
		boolean ret = false;
		try
		{			
			// MODE_PRIVATE replaces the whole file, so callers pass the full text to keep, as
			// onMessage does with the old log.
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			
			if ( outputStream != null ) 
			{
				Log.v(TAG,"Saved content = " + msg);
				outputStream.write(msg.getBytes());
				outputStream.close();
			}
			ret = true;
			
		}
		catch(Exception ex)
		{
			Log.v(TAG,"openFileOutput error.");
		}
		
		return ret;
	}

}
