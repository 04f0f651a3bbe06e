/*
 * Gathers the device compliance checks the server asks for and applies the actions it sends back.
 * tryDownload fetches a compliance payload with the stored credentials, and Jackson maps it to
 * ComplianceSettings. parseJSONFromPayload turns each setting into a JSON entry through
 * parseCriteria, and handleContent posts the assembled report; the server's reply becomes the
 * result. ParseAction takes a semicolon-separated action string, maps each piece to ActionSettings
 * and lets DoAction show dialogs and set the three public restriction flags. One shared instance
 * comes from getInstance, and SetApp must supply the activity first, since settings, location,
 * root checks and dialogs all go through it.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;

public class ComplianceManager {

    /**
     * Keys matched case-insensitively in each action map by DoAction: Message shows its value in a
     * dialog, and the Restrict keys switch the flags below.
     */
    final static public String  ACTION_MESSAGE                  = "Message";
    final static public String  RESTRICT_APPLICATION            = "RestrictApps";
    final static public String  RESTRICT_DOCUMENT               = "RestrictDocs";
    final static public String  RESTRICT_LINK                   = "RestrictLinks";
         
    Activity                    m_Activity                      = null;
    
    /**
     * Interval value copied from the latest parsed compliance payload.
     */
    int                         interval                        = 0;
    
    /**
     * ParseAction clears all three flags, then DoAction sets or clears each from a "true" or
     * "false" value; any other value leaves a flag as it was.
     */
    public Boolean              disableDocs                     = false;
    public Boolean              disableApps                     = false;
    public Boolean              disableLinks                    = false;

   /**
    * Instance.
    */
   private static ComplianceManager instance = null;

   ComplianceManager() {
   }

   /**
    * Creates the single shared instance on the first call and returns that same instance
    * afterwards.
    */
   public static ComplianceManager getInstance() {
      if (instance == null) {
         instance = new ComplianceManager();
      }
      return instance;
   }
   
   public void SetApp(Activity app) {
	   m_Activity = app;
   }
        
   /**
    * Runs on the same monitor as DoAction, so a download and an action pass never overlap. Returns
    * the server's reply to the compliance report, or "" when nothing was sent or any step failed.
    */
   public String GetComplianceSettings() {
       synchronized (this) {
           return tryDownload();
       }	   
   }

   String tryDownload() {
	   String server = null;
	   String userName = null;
	   String password = null;
	   String responseAction = "";
       // An exception from one settings read skips the later reads, leaving those values null so
       // the request below is not made.
       try {
           server = LDSettings.GetServer(m_Activity );
           userName = LDSettings.GetUserName(m_Activity);
           password = LDSettings.GetPassword(m_Activity);
       } catch (LDFilePropertiesException e1) {
           e1.printStackTrace();
       }
           
       // An empty server or a missing user name or password means no request, and the method
       // returns "".
       if (server != null && !server.equals("") && userName !=null && password != null) {
           try {
               // Request compliance settings from the server
               itmarketClient client = itmarketClient.createClient(server);
               // The device ID is sent only in SaaS mode; otherwise the server gets an empty
               // string.
               String udid = "";
               if( LDSettings.IsSaasMode(m_Activity)) {
            	   udid = android.provider.Settings.Secure.getString(m_Activity.getContentResolver(),
                   android.provider.Settings.Secure.ANDROID_ID);                 
               }
               String serializedJSONObject = client.getComplianceSettings(userName, password, udid,false);
               // A null reply yields "". Otherwise Jackson maps the JSON onto the public fields of
               // ComplianceSettings.
               if( serializedJSONObject != null) {       
            	   ObjectMapper mapper = new ObjectMapper();
            	   ObjectReader reader = mapper.reader(ComplianceSettings.class);
                   ComplianceSettings result = reader.readValue(serializedJSONObject);
                   responseAction = parseJSONFromPayload(result);
            			   
               }
            
           } catch (Exception e) {
               // Network, parse and report failures are logged and leave responseAction as "".
               e.printStackTrace();             
           }
       }
       
                     
      return responseAction;
   }

   /**
    * Builds the report {"compliance":[entry,...]}, posts it through handleContent and returns the
    * reply. It returns "" when the list is empty, when no setting yields an entry, or on any
    * exception, including a null Compliance list. Example: entries for payloads 3 and 7 give
    * {"compliance":[{"payloadId":3,...},{"payloadId":7,...}]}.
    */
   public String parseJSONFromPayload(ComplianceSettings result) {
	   String requestInfo   = "{\"compliance\":[";  
	   String contents      = "";
	   String response      = "";
       try {              	                   
           interval = result.Interval;         
           List<ComplianceSetting> complianceList = result.Compliance;
           if( complianceList.size() >0 ) {
        	   for(int n=0; n< complianceList.size(); n++) {
            	   ComplianceSetting setting= complianceList.get(n);
            	   // Null settings and payload IDs of zero or less are skipped.
            	   if( setting != null && setting.PayloadID.intValue() > 0) {
            		   String res =  parseCriteria(setting);
            		   if( res != "") {
            			   contents = contents + res;
            		   }
            	   }
               }       	   
        	   // Each entry from parseCriteria ends in a comma; the last one is cut so the array
        	   // stays valid JSON.
        	   if( contents.length() > 0 ) {
        		   contents = contents.substring(0, contents.length() -1);
        	   }
        	   requestInfo += contents + "]}";
        	   // Nothing is posted when no entry was produced.
        	   if( !requestInfo.equalsIgnoreCase("{\"compliance\":[]}")) {
        		   response = handleContent(requestInfo);        		   
        	   }
           }           
       } catch (Exception e) {
           e.printStackTrace();             
       }
       
       return response;
   }
   
   /*
    * Build the JSON entry for one compliance setting
    */
   public String parseCriteria(ComplianceSetting setting) {     
      // An entry has the form {"payloadId":N,"data":"parts","result":"bool"} plus a trailing comma
      // for the caller to trim. Example: ID 5, LocationService true with GPS on, and Geofence true
      // at 1.5, 2.5 give
      // {"payloadId":5,"data":"LocationService:true,Location:1.5_2.5","result":"true"}, with the
      // parts following the HashMap's iteration order.
      String result = "{\"payloadId\":";
      try {                  
    	   Integer payloadID = setting.PayloadID;
           // IDs of zero or less give "", so the setting is left out of the report.
           if( payloadID > 0) {
        	   result += payloadID.toString() + ",\"data\":\"";	     
        	   
        	   // Starts as compliant. Only the LocationService check can change it, so Geofence
        	   // and DeviceRooted appear in data but never change result.
        	   Boolean complianceResult = true;
        	   for( HashMap<String,String> criteriaMap : setting.Criteria) {                		
        		   if( criteriaMap.size() >0) {  
        			   String locationContent = "";
        			   Iterator<Map.Entry<String, String>> iter = criteriaMap.entrySet().iterator();
    		           while (iter.hasNext() ) 
    		           {
    		        	   Map.Entry<String, String> entry = iter.next();
    		        	   String key = entry.getKey();
                           String val = entry.getValue();
                           
                           // Keys are compared case-insensitively, and a check runs only when its
                           // value parses as true; any other value, such as "yes", skips it.
                           if(key.equalsIgnoreCase(ComplianceSetting.LocationService)) {
                        	   if( Boolean.parseBoolean(val)) {
                        		   complianceResult = this.LocationServiceIsOpen(m_Activity.getApplicationContext());
                        		   locationContent = "LocationService:" + complianceResult;
                        		   result += locationContent;
                        	   }                     	 
                           }
                           
                           if(key.equalsIgnoreCase(ComplianceSetting.Geofence)) {
                        	   if( Boolean.parseBoolean(val)) { 
                        		   // Uses only the last known fix and writes N/A when there is
                        		   // none.
                        		   Location myLocation = this.GetLocationCoordinate(m_Activity.getApplicationContext());
                	        	   if( myLocation != null) {                	        		                	        		   
                	        		   locationContent += ",Location:"+String.valueOf(myLocation.getLatitude()) 
                	        				   +"_" + String.valueOf(myLocation.getLongitude());
                	        		   result += ",Location:"+String.valueOf(myLocation.getLatitude()) 
                	        				   +"_" + String.valueOf(myLocation.getLongitude());
                	        	   }else {
                	        		   result += ",Location:N/A";
                	        	   }
                        	   }
                           }
                           
                           if(key.equalsIgnoreCase(ComplianceSetting.DeviceRooted)) {
                        	   if( Boolean.parseBoolean(val)) {   
                           		   int root = RootDetection.isDeviceRooted(m_Activity.getPackageManager());
           	                    	// ROOTED is reported as rooted and any other value as not
           	                    	// rooted.
           	                    	if( root == RootDetection.ROOTED) {
           	                    		result += ",Rooted:true";
           	                    	}else{
           	                    		result += ",Rooted:false";
           	                    	}
           		           }
                           }
    		           }
    		           //send criteria and result to server. 
        		   }
        	   }
        	   
        	   // Closes the data string and adds result once per setting, after all of its
        	   // criteria maps have been merged into the same data text.
        	   result += "\",\"result\":\""+ complianceResult.toString() +"\"},";
           }else {
        	   result ="";
           }                             
      } catch (Exception e) {
         e.printStackTrace();          
         // a part-built entry would break the report: the setting is left out of it
         result = "";
      }       
      return result; 
   }
   
   //Check if location service is open   
   public boolean LocationServiceIsOpen(Context context) {
	   // True when either the GPS or the network provider is enabled; it does not check that a fix
	   // exists.
	   boolean bRet = false; 	        
       LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
       boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
       boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
       
       if (gps || network) {
           bRet = true;
       }
       
       return bRet;
	  
   }
   
   /**
    * Returns the last known GPS fix, falling back to the network provider's, or null when neither
    * has one. No new fix is requested, so the location may be old.
    */
   public Location GetLocationCoordinate(Context context)
   {
	    
       LocationManager locationManager = (LocationManager) context
    		   .getSystemService(Context.LOCATION_SERVICE);

       Location myLocation = null;
       
	   myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	   
	   if( myLocation == null) {
		   myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	   }
   
       return myLocation;
   }  
   
   /**
    * Reads the credentials and server again and always sends ANDROID_ID, unlike tryDownload, which
    * sends it only in SaaS mode. Settings errors propagate to parseJSONFromPayload, which logs
    * them.
    */
   private String handleContent(String content) throws Exception {
	   String udid = android.provider.Settings.Secure.getString(m_Activity.getContentResolver(),
       android.provider.Settings.Secure.ANDROID_ID);
       
       final String userName = LDSettings.GetUserName(m_Activity);
	   final String password = LDSettings.GetPassword(m_Activity);
	   final String server   = LDSettings.GetServer(m_Activity);
	   itmarketClient client = itmarketClient.createClient(server);
	   return client.handleCompliance(userName, password, udid, content);
   }

   /**
    * Clears all three flags, then applies each semicolon-separated JSON piece in order as an
    * ActionSettings. Returns true only when every piece parses. A failing piece stops the loop,
    * keeps the effects of the earlier pieces and gives false, as does a null string.
    */
   public boolean ParseAction(String action) {
	   boolean bRet = false;
	   disableLinks = false;
	   disableApps  = false;
	   disableDocs  = false;
	   try {
		   String[] actions = action.split(";");
		   if( actions.length > 0 ) {
			   for(int n=0; n< actions.length; n++) {
				   ObjectMapper mapper = new ObjectMapper();
				   ObjectReader reader = mapper.reader(ActionSettings.class);
		           ActionSettings result = reader.readValue(actions[n]);		          
		           DoAction(result);					   
			   }			   		    
		       bRet = true;  
		   }

				
		} catch (Exception e) {
			e.getMessage();
		}
	   
	   return bRet;
   }
   
   /**
    * Handles each non-empty map in Actions. A Message key shows its text in its own dialog, and
    * each Restrict key set to "true" or "false" updates its flag. When a map turns any restriction
    * on, one more dialog with the generic restriction text follows that map, so a map with a
    * message and two restrictions opens two dialogs. An exception, such as a null Actions list, is
    * logged and stops the remaining maps.
    */
   public void DoAction(ActionSettings action) {	   
       synchronized (this) {
    	   try{             	                           
    		   for( HashMap<String,String> criteriaMap : action.Actions) {                		
    			   if( criteriaMap.size() >0) {  
		           		Iterator<Map.Entry<String, String>> iter = criteriaMap.entrySet().iterator();
		           		// Records whether this map switched on at least one restriction.
		           		Boolean bRestrict = false;
		           		while (iter.hasNext() ) 
		           		{
		           			Map.Entry<String, String> entry = iter.next();
		           			String key = entry.getKey();
		           			String val = entry.getValue();
		           			
		           			if( key.equalsIgnoreCase(ComplianceManager.ACTION_MESSAGE)) {
		           				//Show compliance message to user
		           				AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
		           				builder.setTitle(R.string.Compliance_title);
		           				builder.setMessage(val);		
		           				builder.setPositiveButton(R.string.OKButton, null);	           				
		           				builder.show();
		           			}
		           			if( key.equalsIgnoreCase(ComplianceManager.RESTRICT_DOCUMENT )) {
		           				if( val.equalsIgnoreCase("true")){
		           					bRestrict = true;
		           					this.disableDocs = true;
		           				}else if( val.equalsIgnoreCase("false")){
		           					this.disableDocs = false;	
		           				}
		           			}
		           			if( key.equalsIgnoreCase(ComplianceManager.RESTRICT_APPLICATION)) {
		           				if( val.equalsIgnoreCase("true")){
		           					bRestrict = true;
		           					this.disableApps = true;
		           				}else if( val.equalsIgnoreCase("false")){
		           					this.disableApps = false;
		           				}
		           			}
		           			if( key.equalsIgnoreCase(ComplianceManager.RESTRICT_LINK)) {
		           				if( val.equalsIgnoreCase("true")){
		           					bRestrict = true;
		           					this.disableLinks = true;
		           				}else if( val.equalsIgnoreCase("false")){
		           					this.disableLinks = false;
		           				}
		           			}
		           		}
		           		
		           		if( bRestrict == true) {	           			
		           			//Show compliance message to user
		           			AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
           				    builder.setTitle(R.string.Compliance_title);
           				    builder.setMessage(R.string.RestrictInformation);		
           				    builder.setPositiveButton(R.string.OKButton, null);	           				
           				    builder.show();
		           		}
    			   }    			
    		   }                    
		    } catch (Exception e) {
		       e.printStackTrace();              
		    }
	   }
   }    	
 
}
