/*
 * A WebView client that keeps link navigation inside the view, cancels loads on SSL errors, logs
 * load errors, and answers HTTP authentication. For an auth challenge it first uses credentials
 * the WebView has saved. Next, only once per client, it tries the app's stored credentials through
 * a background task. After that it asks the user in a dialog. Each path ends in proceed or cancel
 * on the handler.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class LdWebViewClient extends WebViewClient {
	/**
	 * Never reset, so once the app credentials have been tried, every later challenge without
	 * saved credentials shows the dialog.
	 */
	boolean alreadyTriedAppCreds = false;
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// WebView stays in the app for anything loaded with clicking a link
    	return false;
    }

    @Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The event is logged and the load is cancelled, so a page with a certificate error is
		// never shown.
		FlurryAgent.logEvent("ACTION_TYPE_SSL_ERROR");
		handler.cancel();
	}

    @Override
	public void onReceivedError(WebView view, int errorCode,
                            String description, String failingUrl) {
		Log.d("LdWebViewClient", "recieved error " + errorCode);
	}
   
    @Override
    public void onReceivedHttpAuthRequest(WebView view,
            final HttpAuthHandler handler, final String host, final String realm) {
    	FlurryAgent.logEvent("ACTION_TYPE_WEB_LOGIN");
       //TODO: When saving username/password, get the host/realm and push these into the hashmap, then do the check to see if it exists first before showing the login dialog.
    	String username = null;
    	String password = null;
    	 // Saved credentials are used only when the handler allows them and the view exists, and
    	 // only when both the username and password are present.
    	 if (handler.useHttpAuthUsernamePassword() && view != null) {
             String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
             if (credentials != null && credentials.length == 2) {
                 username = credentials[0];
                 password = credentials[1];
                 
             }
         }
    	
    	if (username != null && password != null) {
    		handler.proceed(username, password);
    	}
    	//User hasn't manually logged in yet, now just try the app creds for ntlm and only once
        else if(!alreadyTriedAppCreds) {
        	// The flag is set as soon as the task starts, not when it returns, so a second
        	// challenge arriving meanwhile goes to the dialog.
        	new TryAppCredsTask().execute(view, handler);//Try app creds first
        	alreadyTriedAppCreds = true;
        } else {
	    	// show dialog to get username and password
	    	final View textEntryView = LayoutInflater.from(view.getContext()).inflate(R.layout.login_webpage, null);
	    	final HttpAuthHandler fHandler = handler;
	    	AlertDialog.Builder credentialDialogBuilder = new AlertDialog.Builder(view.getContext());
	    	credentialDialogBuilder.setCancelable(true);
	    	credentialDialogBuilder.setTitle(host);
	    	credentialDialogBuilder.setInverseBackgroundForced(true);
	    	credentialDialogBuilder.setView(textEntryView);
	    	credentialDialogBuilder.setPositiveButton(R.string.SignInText,
	    			new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(
	    				DialogInterface dialog,
	    				int which) {
	    			EditText editTextUserName =
	    					(EditText) textEntryView
	    					.findViewById(R.id.editTextUserName);
	    			EditText editTextPassword =
	    					(EditText) textEntryView
	    					.findViewById(R.id.editTextPassword);
	
	    			// When either field cannot be found, the dialog stays open and the handler is
	    			// not answered.
	    			if (editTextUserName != null && editTextPassword != null) {
	
	    				String userName = editTextUserName.getText()
	    						.toString();
	    				String password = editTextPassword.getText()
	    						.toString();
	
	    				fHandler.proceed(userName, password);
//TODO: test if the username and password are valid, if not, display a toast or error message and re-show the dialog with either missing username/password highlighted
	    					dialog.dismiss();
	    			}
	    		}
	    	});
	    	credentialDialogBuilder.setNegativeButton(R.string.Detail_Cancel,
	    			new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(
	    				DialogInterface dialog,
	    				int which) {
	
	    			fHandler.cancel();
	    			dialog.dismiss();
	    		}
	    	});
	    	// dismissed by Back or a tap outside
	    	credentialDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
	    		public void onCancel(DialogInterface dialog) {
	    			fHandler.cancel();
	    		}
	    	});
	    	AlertDialog alert = credentialDialogBuilder.create();
	    	alert.show();
        }
    }
    private class TryAppCredsTask extends
	    AsyncTask<Object, Void, ArrayList<String>>{
	    /**
	     * Kept from doInBackground so onPostExecute can answer the same handler.
	     */
	    HttpAuthHandler handler;
	
	    @Override
	    protected ArrayList<String> doInBackground(
	            Object... params) {
	    // Expects exactly the view and the handler; any other count returns null, and the handler
	    // is left unanswered.
	    if(params.length==2){
		    WebView view = (WebView) params[0];
		    handler = (HttpAuthHandler) params[1];
		    // The view's context is cast to Activity, so the web view must be hosted by an
		    // Activity.
		    String username = ItMobileSettings.GetUserName((Activity)view.getContext());
		    String password = ItMobileSettings.GetPassword((Activity)view.getContext());
		    ArrayList<String> credentials = new ArrayList<String>();
		    credentials.add(username);
		    credentials.add(password);
		    return credentials;
	     }
	     return null;
	    }

	    // the handler is answered on the main thread, as the web view asks
	    @Override
	    protected void onPostExecute(ArrayList<String> credentials) {
		    if (credentials != null)
			    handler.proceed(credentials.get(0), credentials.get(1));
	    }
    }
}
