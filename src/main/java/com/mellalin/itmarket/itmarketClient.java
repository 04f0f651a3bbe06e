/*
 * Talks to the management server over HTTP GET. Each instance holds one server base address, a
 * SaaS flag derived from it, and one HttpClient built at construction. Every request method
 * appends a fixed path to that address and, through Credential, usually puts the user, password
 * and domain into request headers, then runs the request on that shared client. The client.svc
 * paths serve the non-SaaS server, and most of those methods return null or false in SaaS mode,
 * while the wcm paths are sent only in SaaS mode, usually with a UDID header. Once a request is
 * built, failures are logged and turned into null, false or a status string rather than thrown,
 * and createClient routes construction through an optional static factory.
 */
package com.mellalin.itmarket;

import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class itmarketClient  {
	/**
	 * Path templates appended to m_serverAddress; the %d and %s slots are filled with a content or
	 * device ID, so GetThumbnail with ID 42 requests "/client.svc/GetThumbnail/42".
	 */
	static final String WEB_SERVICE_GETTHUMBNAIL = "/client.svc/GetThumbnail/%d";
	static final String WEB_SERVICE_SETTINGS_URL = "/client.svc/Settings";
	static final String WEB_SERVICE_GETMYDEVICS_URL = "/client.svc/MyDevices";
	static final String WEB_SERVICE_AUDIT_URL = "/client.svc/CreateAuditRecord";
	static final String WEB_SERVICE_LOCKDEVICE_URL = "/client.svc/LockDevice/%s";
	static final String WEB_SERVICE_UNLOCKDEVICE_URL = "/client.svc/UnlockDevice/%s";
	static final String WEB_SERVICE_WIPEDEVICE_URL = "/client.svc/WipeDevice/%s";
	private static final String WEBSERVICE_AUDIT_S = "/client.svc/Audit/%s";
	/**
	 * The wcm paths are requested only when m_isSaasMode is true; the client.svc ones are used
	 * otherwise.
	 */
	static final String AOD_WEB_SERVICE_CHECKLOGIN_URL = "/wcm/checkNeedLogin";
	static final String AOD_WEB_SERVICE_HANDLECONTENT_URL = "/wcm/handleContent";
	static final String AOD_WEB_SERVICE_HANDLE_COMPLIANCE_URL = "/wcm/handleCompliance";
	static final String AOD_WEB_SERVICE_GETCOMPLIANCE_URL = "/wcm/getCompliance";
	static final String AOD_WEB_SERVICE_GETCONTENT_URL = "/wcm/getContent";
	/**
	 * Action codes for doDeviceAction; any other value makes it return false without sending a
	 * request.
	 */
	public static final int ACTION_WIPE = 0;
    public static final int ACTION_LOCK=1;
    public static final int ACTION_REMOVE_LOCK=2;    
    
	/**
	 * Static, so it is shared by every caller in the process; once set, both createClient
	 * overloads delegate to it instead of constructing directly.
	 */
	private static ClientFactory clientFactory;
	
	private final String m_serverAddress;
	private final boolean m_isSaasMode;
	private final int m_timeout;
	/**
	 * Built once per instance and reused by every request method, so when the secure setup
	 * succeeds, calls share the pooled connections of its ThreadSafeClientConnManager.
	 */
	HttpClient m_httpClient = null;
	/**
	 * A zero timeout means getNewHttpClient sets no connection timeout, so the library default
	 * applies.
	 */
	public itmarketClient(String serverName) {
		super();
		m_timeout =0;
		m_httpClient = getNewHttpClient();
		m_serverAddress = serverName;
		m_isSaasMode = ItMobileSettings.IsSaasMode(serverName);
	}

	public itmarketClient(String serverName, int timeout) {
		super();
		// m_timeout must be assigned before getNewHttpClient runs, because that method reads it;
		// reversing these two lines would build a client with no timeout.
		m_timeout =timeout;
		m_httpClient = getNewHttpClient();
		m_serverAddress = serverName;
		m_isSaasMode = ItMobileSettings.IsSaasMode(serverName);
	}
	
	public static void setFactory(ClientFactory f)
	{
		clientFactory = f;
	}
	
	/**
	 * With no factory set, this constructs directly with the default (zero) timeout.
	 */
	public static itmarketClient createClient(String serverName)
	{
		if(clientFactory != null)
			return clientFactory.createClient(serverName);
		else
			return new itmarketClient(serverName);
	}
	
	/**
	 * Same routing as the one-argument overload.
	 */
	public static itmarketClient createClient(String serverName, int timeout)
	{
		if(clientFactory != null)
			return clientFactory.createClient(serverName);
		else
			return new itmarketClient(serverName, timeout);
	}
	
	public String GetServerAddress()
	{
	  return m_serverAddress;	
	}
	
	/**
	 * Anything a caller executes on this client shares the connection pool used by this class's
	 * own request methods.
	 */
	public HttpClient GetHttpClient()
	{
		return  m_httpClient;
	}
	
	
	/**
	 * Builds a client that trusts the device's system CA certificates, checks host names strictly,
	 * speaks HTTP/1.1 with UTF-8 content and registers ports 80 and 443. Any exception during
	 * setup yields a plain DefaultHttpClient with library defaults instead.
	 */
	private HttpClient getNewHttpClient() {
	    try {
	        KeyStore trustStore;
	        HttpParams params;
	        // Takes the major number of the release string: "4.4.2" gives 4 and uses
	        // AndroidCAStore, while "2.3.6" gives 2 and loads the store file. A non-numeric
	        // release makes parseInt throw, which lands in the catch below.
	        if (Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]) >= 4) {
	        	trustStore = KeyStore.getInstance("AndroidCAStore");
	        	// AndroidCAStore takes no stream or password; load(null, null) fills it from the
	        	// system certificates.
	        	trustStore.load(null, null);
	        } else {
	        	trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        	InputStream in = new FileInputStream("/etc/security/cacerts.bks");
	        	// The file store is loaded without a password, so no integrity check is made on
	        	// it.
	        	trustStore.load(in, null);
	        }
	        
	        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        trustManagerFactory.init(trustStore);
	        SSLSocketFactory sf = new SSLSocketFactory(trustStore);
	        // The strict verifier requires the certificate's host name to match the requested
	        // host, so a certificate that only covers another host name fails the handshake.
	        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	        params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        // The library setting is in milliseconds, so a 30-second timeout becomes 30000; a zero
	        // or negative value leaves it unset.
	        if(m_timeout>0)
	          HttpConnectionParams.setConnectionTimeout(params, m_timeout*1000);
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        // The thread-safe manager lets several threads run requests on this one client at the
	        // same time.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	    	Log.d(tag, e.getMessage());
	    	// This fallback client has none of the settings above, including the timeout.
	    	return new DefaultHttpClient();
	    }
	}
	
	/**
	 * Field initializers run before constructor bodies, so tag is already set when the constructor
	 * calls getNewHttpClient and its catch logs with it.
	 */
	String tag = "itmarketClient";
	
	/**
	 * Non-SaaS only; returns the body of a 200 response, and null in SaaS mode, on any other
	 * status, with no response, or on any exception.
	 */
	public String GetThumbnail(String userName, String password, int contentID)  {
		
		if(m_isSaasMode)
		{
			return null;
		}
		
		String result = null;
		Credential cred = Credential.createCredntial(userName, password);
		
		String requestString = m_serverAddress + String.format(WEB_SERVICE_GETTHUMBNAIL, contentID);
		HttpGet request = new HttpGet(requestString);
        cred.fillHttpCredentialHeader(request);
        Log.d(tag, requestString);
        try
        {
        	 HttpResponse response = m_httpClient.execute(request);  
        	 if(response!= null)
        	 {
        		 if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
   	    		 {
   	    			 result = HttpHelper.request(response);
   	    			 Log.d(tag, "logged " + Log.d("LaunchPad",result) +" of " +result.length() +" bytes");
   	    		 }
   	    		 else
      	    		 Log.d(tag, response.getStatusLine().toString());
        	 }
        	 else
        		 Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed! " + ex.getMessage());
        }
		
		return result;
	}
	
	/**
	 * With needResultCode, the status code comes back as text, such as "404", and the body is
	 * discarded. Otherwise only a 200 body is returned and anything else gives null. The UDID
	 * header is added only in SaaS mode.
	 */
	public String  getComplianceSettings(String userName, String password, String udid, boolean needResultCode)  {
		String result = null;
		Credential cred = Credential.createCredntial(userName, password);	
		
		String requestString = "";
		if (m_isSaasMode)
		{
			requestString = m_serverAddress + AOD_WEB_SERVICE_GETCOMPLIANCE_URL;
		}
		HttpGet request = new HttpGet(requestString);
		cred.fillHttpCredentialHeader(request);
        if (m_isSaasMode)
	    	request.setHeader("UDID", udid);
        Log.d(tag, requestString);
        
        try
        {
        	HttpResponse response = m_httpClient.execute(request);  
        	if(response!= null)  
        	{
        		if (needResultCode)
        			result = String.valueOf(response.getStatusLine().getStatusCode());
        		else
        		{
    				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
					{
    					 result = HttpHelper.request(response);
    					 Log.d(tag, "logged " + Log.d("LaunchPad",result) +" of " +result.length() +" bytes");
					}
    				else
						Log.d(tag, response.getStatusLine().toString());
        		}
        		// a body left unread keeps its connection from the client's pool
        		if ((result == null || needResultCode) && response.getEntity() != null)
        			response.getEntity().consumeContent();
        	 }
        	 else
        		 Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed! " + ex.getMessage());
        }
		
		return result;
	}


	/**
	 * SaaS mode asks wcm/getContent with the UDID and a Have_GPS_report_freq header. Otherwise the
	 * path carries the OS, device version and target from Common as three segments in that order.
	 * The result rules match getComplianceSettings.
	 */
	public String  getCatalog(String userName, String password, String udid, boolean needResultCode)  {
		String result = null;
		Credential cred = Credential.createCredntial(userName, password);	
		String 	requestString  ="";
		if (m_isSaasMode)
		{
			requestString =  m_serverAddress + AOD_WEB_SERVICE_GETCONTENT_URL;
		}
		else
		{
			String os =  Common.OS.Android.toString();
			String version = Common.GetAndrodiDeviceVersion().toString();
			String target = Common.CheckAndroidTarget().toString();
			
			requestString =  m_serverAddress + "/client.svc/platform/"+ os + "/" + version + "/" + target;
		}
		
		HttpGet request = new HttpGet(requestString);
		
		cred.fillHttpCredentialHeader(request);
	        if (m_isSaasMode) {
	    	  request.setHeader("UDID", udid);
	    	  request.setHeader("Have_GPS_report_freq", "true");
	        }
	        Log.d(tag, requestString);
        
	        try
        {
        	HttpResponse response = m_httpClient.execute(request);  
        	if(response!= null)  
        	{
        		if (needResultCode)
        			result = String.valueOf(response.getStatusLine().getStatusCode());
        		else
        		{
    				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
					{
						result = HttpHelper.request(response);
						Log.d(tag, "logged " + Log.d("LaunchPad",result) +" of " +result.length() +" bytes");
				    }
					else
						Log.d(tag, response.getStatusLine().toString());
        		} 				 
        		// The body was not read whenever result is null or only the status was wanted. For
        		// example, a 500 with needResultCode false leaves result null, so the body is
        		// consumed here.
        		if ((result == null || needResultCode) && response.getEntity() != null)
        			response.getEntity().consumeContent();
        	 }
        	 else
        		 Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed! " + ex.getMessage());
        }
		
		return result;
	}
	
	/**
	 * SaaS only and sent without credentials; maps the response to a login status constant.
	 * Returns null when not in SaaS mode, on an unlisted status, or with no response.
	 */
	public String  canAnonymousLogin(String udid)  {
		String result = null;
		if (m_isSaasMode)
		{
			String requestString =  m_serverAddress + AOD_WEB_SERVICE_CHECKLOGIN_URL;
			HttpGet request = new HttpGet(requestString);
	        request.setHeader("UDID", udid);
	        Log.d(tag, requestString);
	        
	        try
	        {
	        	HttpResponse response = m_httpClient.execute(request);   
	        	if(response!= null)
	        	{
	        		// Checked in order: device not found gives the enroll status, an LDAP
	        		// credential request gives the login-now status, and 200 passes the server's
	        		// body through.
	        		if(response.getStatusLine().getStatusCode() == ItMobileSettings.STATUS_DEVICE_NOT_FOUND)
	        			result = ItMobileSettings.LOGIN_STATUS_ENROLL;
	        		else if(response.getStatusLine().getStatusCode() == ItMobileSettings.STATUS_LDAP_NEED_CREDENTIAL)
	        			result = ItMobileSettings.LOGIN_STATUS_NOW;
	        		else if(response.getStatusLine().getStatusCode() ==HttpStatus.SC_OK)
	        		{
	        			result = HttpHelper.request(response);
	        			// The length guard matters because an empty body would make the end index
	        			// -1 and substring would throw. For example, "yes\n" becomes "yes".
	        			if (result.length() > 0)
	        			{
	        				// drop the line end that request adds
	        				result = result.substring(0, result.length() - 1);
	        			}
	        		}
	        	}
	           else
	        		 Log.d(tag, "server did not respond");
	        }
	        catch(Exception ex)
	        {
	        	Log.d(tag, "Failed! " + ex.getMessage());
	        	// Unlike the other methods, an exception gives a distinct status instead of null,
	        	// so callers can tell a failed request from an unexpected status.
	        	result = ItMobileSettings.LOGIN_STATUS_EXCEPTION;
	        }
		}

        return result;
	}


	/**
	 * SaaS only; sends the content string as a request header named Content, together with the
	 * UDID. Returns the 200 body, and null otherwise.
	 */
	public String  handleCompliance(String userName, String password, String udid, String content)  {
		String result = null;
		if (m_isSaasMode)
		{
			String requestString =  m_serverAddress + AOD_WEB_SERVICE_HANDLE_COMPLIANCE_URL;
			HttpGet request = new HttpGet(requestString);
			
			Credential cred = Credential.createCredntial(userName, password);	
			cred.fillHttpCredentialHeader(request);
	        request.setHeader("UDID", udid);
	        request.setHeader("Content", content);
	        Log.d(tag, requestString);
	        
	        try
	        {
	        	HttpResponse response = m_httpClient.execute(request);   
	        	if(response!= null)
	        	{
    				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
					{
						result = HttpHelper.request(response);
						Log.d(tag, "logged " + Log.d("wavelink Aod",result) +" of " +result.length() +" bytes");
    				}
					else
						Log.d(tag, response.getStatusLine().toString());
	        	}
	           else
	        		 Log.d(tag, "server did not respond");
	        }
	        catch(Exception ex)
	        {
	        	Log.d(tag, "Failed! " + ex.getMessage());
	        }
        }

        return result;
	}


	
	/**
	 * SaaS only; names the content in a ContentID header with the UDID. Returns the 200 body, and
	 * null otherwise.
	 */
	public String  handleContent(String userName, String password, String udid, String contentId)  {
		String result = null;
		if (m_isSaasMode)
		{
			String requestString =  m_serverAddress + AOD_WEB_SERVICE_HANDLECONTENT_URL;
			HttpGet request = new HttpGet(requestString);
			
			Credential cred = Credential.createCredntial(userName, password);	
			cred.fillHttpCredentialHeader(request);
			
	        request.setHeader("UDID", udid);
	        request.setHeader("ContentID", contentId);
	        Log.d(tag, requestString);
	        
	        try
	        {
	        	HttpResponse response = m_httpClient.execute(request);   
	        	if(response!= null)
	        	{
    				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
					{
						result = HttpHelper.request(response);
						Log.d(tag, "logged " + Log.d("wavelink Aod",result) +" of " +result.length() +" bytes");
    				}
					else
						Log.d(tag, response.getStatusLine().toString());
	        	}
	           else
	        		 Log.d(tag, "server did not respond");
	        }
	        catch(Exception ex)
	        {
	        	Log.d(tag, "Failed! " + ex.getMessage());
	        }
        }

        return result;
	}


    /**
     * Sends no credentials and checks no status, so an error page's body is returned as readily as
     * a 200 body. Null comes back only with no response or on an exception. The page is
     * concatenated directly to the server address.
     */
    public String get(String page)  
    {
    	String result = null;
    	String requestString = m_serverAddress + page;
		HttpGet request = new HttpGet(requestString);

        try
        {
        	 HttpResponse response = m_httpClient.execute(request);
        	 if(response!= null)
	    	 {
        		 result = HttpHelper.request(response);
	    	 }
            else
        		Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed!" + ex.getMessage());
        }
    	return result;
    }

    public String SendRegistrationId(String userName , String password, String params)
    {
    	final String  TAG = "itmarketClient: SendRegistrationId";
    	String result = null;
    	Credential cred = Credential.createCredntial(userName, password);
    	// The params string is appended as is after the question mark, so it must already be in
    	// query form, such as a=1&b=2.
    	String requestString = m_serverAddress + "/client.svc/SaveRegistrationInfo?" + params;
    	HttpGet request = new HttpGet(requestString);
    	cred.fillHttpCredentialHeader(request); 
    	Log.d(TAG, requestString);
    	try
        {
    		 HttpResponse response = m_httpClient.execute(request);
        	 if(response!= null)
	    	 {
	    		 if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	    		 {
	    			 result = HttpHelper.request(response);
	    			 Log.d(TAG, "logged " + Log.d("LaunchPad",result) +" of " +result.length() +" bytes");
	    		 }
	    		 else
	    		   Log.d(TAG, response.getStatusLine().toString());
	    	 }
        	 else
        		Log.d(TAG, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(TAG, "Failed! " + ex.getMessage());
        }
    	return result;
    }
    
    /**
     * Non-SaaS only. A 200 body is parsed as JSON into Settings by Jackson; a parse error is
     * caught here, so it returns null just like a failed request.
     */
    public Settings getSettings(String userName , String password)
    {
    	if(m_isSaasMode)
			return null;
    	
    	Settings  settings = null;
    	Credential cred = Credential.createCredntial(userName, password);	
    	
    	String requestString = m_serverAddress.concat(WEB_SERVICE_SETTINGS_URL);
    	HttpGet request = new HttpGet(requestString);
    	cred.fillHttpCredentialHeader(request);
        Log.d(tag, requestString);
        
        try
        {
        	HttpResponse response = m_httpClient.execute(request);  
        	if(response!= null)
        	{
	    		 if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	    		 {
	    			 String result = HttpHelper.request(response);
	    			 Log.d(tag, "logged " + Log.d("LaunchPad",result) +" of " +result.length() +" bytes");
	    			 ObjectMapper mapper = new ObjectMapper(); 
	    			 settings =  mapper.readValue(result, new TypeReference<Settings>() {});
	    		 }
	    		 else
	        		 Log.d(tag, response.getStatusLine().toString());
        	 }
        	 else
        		 Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed! " + ex.getMessage());
        }
        
        return settings;
    }

    /**
     * Returns true only when the server answers 200 with the expected body. SaaS mode, a null
     * device ID, an unknown action code, another status, no response or an exception all give
     * false.
     */
    private boolean doDeviceAction(String user, String password, MyDeviceItem device, int action)
    {    	
    	if(m_isSaasMode)
			return false;
    	
    	boolean ret = true;  
    	
    	// The check runs before any request, but device itself must be non-null, or this line
    	// throws.
    	if(device.getDeviceID() == null)
    		return false;
    	
    	Credential cred = Credential.createCredntial(user, password);
    	// The Formatter is closed on the default branch and again at the end, and every other path
    	// reaches that end because the catch takes all exceptions.
    	Formatter f = new Formatter();
        String specURL;

    	switch(action)
    	{
    	case ACTION_LOCK:
    		specURL = f.format(WEB_SERVICE_LOCKDEVICE_URL, device.getDeviceID()).toString();
    		break;
    	case ACTION_REMOVE_LOCK:
    		specURL = f.format(WEB_SERVICE_UNLOCKDEVICE_URL, device.getDeviceID()).toString();
    		break;
    	case ACTION_WIPE:
    		specURL = f.format(WEB_SERVICE_WIPEDEVICE_URL, device.getDeviceID()).toString();	
    		break;
    	default:
    		f.close();
    		return false;
    	}
	    	  	
    	String requestString = m_serverAddress + specURL;
		HttpGet request = new HttpGet(requestString);
		Log.d(tag, "requestString =" + requestString);
		cred.fillHttpCredentialHeader(request);
		
        try
        {
        	HttpResponse response = m_httpClient.execute(request);  
        	if(response!= null)
        	{
	    		if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	    		{  
	    			String responseStr = HttpHelper.request(response);
	    			Log.d(tag, "responseStr=" + responseStr + "aa");
	    			
	    			// Success needs the body to be exactly "0" in quotes followed by a newline;
	    			// any other body, such as a quoted "1", counts as failure even with status
	    			// 200.
	    			if(!responseStr.equals("\"0\"\n")){
	    				ret = false;
	    			}
	    			
	    		}
				else{
					ret = false;
					Log.d(tag, response.getStatusLine().toString());
				}
        	}
        	else 
        	{
        		ret = false;
        		Log.d(tag, "server did not respond");
        	}   		 
        }
        catch(Exception ex)
        {
            ret = false;
        	Log.d(tag, "Failed! " + ex.getMessage());
        }
        
        f.close();
        return ret;
    }
    
    /**
     * The three public wrappers differ only in the action code, and all return false in SaaS mode.
     */
    public boolean wipeDevice(String user, String password, MyDeviceItem device)
    {
    	return doDeviceAction(user, password, device, ACTION_WIPE);
    }
    
    public boolean lockDevice (String user, String password, MyDeviceItem device) {
    	return doDeviceAction(user, password, device, ACTION_LOCK);
    }
    
    public boolean unlockDevice(String user, String password, MyDeviceItem device) {
    	return doDeviceAction(user, password, device, ACTION_REMOVE_LOCK);
    }
    
	/**
	 * Has no SaaS check, so it is sent in both modes; it uses the same success rule as
	 * doDeviceAction.
	 */
	public boolean audit(String user, String password, Content content)
	{
		boolean ret = true;		
		Credential cred = Credential.createCredntial(user, password);
		String requestString = m_serverAddress + WEBSERVICE_AUDIT_S;
    	Formatter f = new Formatter();
    	// The content ID fills the %s slot, so ID 7 gives a URL ending in "/client.svc/Audit/7".
    	requestString = f.format(requestString, content.ID).toString();
    	f.close();
		HttpGet request = new HttpGet(requestString);
		
		Log.d(tag, "requestString =" + requestString);
		cred.fillHttpCredentialHeader(request);
		try
        {
        	HttpResponse response = m_httpClient.execute(request);
        	if(response!= null)
        	{
	    		if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	    		{	    			
	    			String responseStr = HttpHelper.request(response);
	    			Log.d(tag, "responseStr=" + responseStr + "aa");
	    			
	    			if(!responseStr.equals("\"0\"\n")){
	    				ret = false;
	    			}
	    		}
				else{
					ret  = false;
					Log.d(tag, response.getStatusLine().toString());
				}
        	}
        	else 
        	{
        		ret = false;
        		Log.d(tag, "server did not respond");
        	}   		
        }
        catch(Exception ex)
        {
        	ret = false;
        	Log.d(tag, "Failed! " + ex.getMessage());
        }		
		return ret;
	}
    
    /**
     * Returns null in SaaS mode, on 401 or 403, and on an exception. Otherwise it returns a list,
     * which is empty when the devices feature is off or the request fails in other ways.
     */
    public List<MyDeviceItem> getMyDevices(String user, String password)
    {
    	if(m_isSaasMode)
			return null;
    	
        List<MyDeviceItem> mydevices = new ArrayList<MyDeviceItem>();
        
        // Settings are fetched first, which costs a second request; the list is requested only
        // when that succeeds and myDevicesEnabled is true.
        Settings setts = getSettings(user, password);
        
        if(setts == null || setts.myDevicesEnabled == false)
        	return mydevices;
    	
    	Credential cred = Credential.createCredntial(user, password);

    	String requestString = m_serverAddress + WEB_SERVICE_GETMYDEVICS_URL;
		HttpGet request = new HttpGet(requestString);
		Log.d(tag, "requestString =" + requestString);
		cred.fillHttpCredentialHeader(request);
        try
        {
        	HttpResponse response = m_httpClient.execute(request);  
        	if(response!= null)
        	{
        		int statusCode = response.getStatusLine().getStatusCode();
	    		if(statusCode==HttpStatus.SC_OK)
	    		{
	    			String mydString = HttpHelper.request(response);
	    			Log.d(tag, "logged " + Log.d("LaunchPad",mydString) +" of " +mydString.length() +" bytes");
	    			
	    			ObjectMapper mapper = new ObjectMapper(); // can reuse, share globally
			    	mydevices=  mapper.readValue(mydString, new TypeReference<ArrayList<MyDeviceItem>>() {});
			    	
			    	// Sorts by MyDeviceItem's natural order, which is why that class has to be
			    	// Comparable.
			    	Collections.sort(mydevices);
    
	    		}
				else{
					// Other non-200 statuses, like a missing response, keep the empty list from
					// above.
					if(statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN){
						mydevices=null;//user need to login
					}
					Log.d(tag, response.getStatusLine().toString());
				}
        	 }
        	 	else
        	    Log.d(tag, "server did not respond");
        }
        catch(Exception ex)
        {
        	Log.d(tag, "Failed! " + ex.getMessage());
        	mydevices=null;//no list read: not an empty one
        }
        
        return mydevices;
    }

    /**
     * Holds the three values that fillHttpCredentialHeader sends as plain request headers named
     * username, password and domain.
     */
    static class Credential
	{	
		static String logTag = "createCredntial";
		String userName;
		String password; 
		String domainName;
		
		void fillHttpCredentialHeader(HttpGet request)
		{
			
			request.setHeader("username", userName);
	        request.setHeader("password", password);
	        request.setHeader("domain", domainName);
			
		}
		
		static Credential createCredntial(String user, String password)
		{
			// In source this is two escaped backslashes, which the regex reads as one literal
			// backslash.
			String tokens = "\\\\";
			String[] userNameTokens = user.split(tokens);
			String domainName="";
			if (userNameTokens.length>1)
			{
				domainName = userNameTokens[0];
				user = userNameTokens[1];
		    }
			
			Credential cred = new Credential();
			cred.userName = user;
			cred.password = password;
			cred.domainName = domainName;
			return cred;
		}
		
	}
}
