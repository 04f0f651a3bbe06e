/*
 * Shows a login dialog with no title bar. Its user name and server fields are prefilled from
 * stored settings. Its sign-in button starts the host activity's SetSettingsTask and then closes
 * the dialog. The host activity is captured in onCreateView and must be an LDLoginActivity,
 * because the sign-in listener casts it to that type.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LoginDialog extends LDCustomDialog 
{
	/**
	 * Applied as the minimum width of all three text fields, in the units TextView.setMinimumWidth
	 * takes.
	 */
	private static int minimumWidth = 300;
	TextView m_textViewUserName;
	TextView m_editTextPassword;
	TextView m_editTextServer;
	Activity m_parent;
	
	View.OnClickListener m_signInListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			((LDLoginActivity)m_parent).new SetSettingsTask().execute();
			dismiss();
		}
	};
	
	View.OnClickListener m_infoListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// m_RootLayout is read only after this superclass call.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Get the layout and set its padding.
		View linearLayout = m_RootLayout.findViewById(R.id.loginDialogRootlinearLayout);
		linearLayout.setPadding(10, 10, 10, 10);
		
		m_parent = getActivity();
		
		String userName = ItMobileSettings.GetUserName(m_parent);
		String server = ItMobileSettings.GetServer(m_parent);
				
		m_textViewUserName = (TextView) m_RootLayout.findViewById(R.id.editTextUserName);
		m_textViewUserName.setMinimumWidth(minimumWidth);
		// A stored value may be null, for example before any settings were saved. The field then
		// keeps its layout default.
		if (userName != null)
		{
			m_textViewUserName.setText(userName);
		}
		
		// The password field is never prefilled from settings.
		m_editTextPassword = (TextView) m_RootLayout.findViewById(R.id.editTextPassword);
		m_editTextPassword.setMinimumWidth(minimumWidth);
		
		m_editTextServer = (TextView) m_RootLayout.findViewById(R.id.editTextserver);
		m_editTextServer.setMinimumWidth(minimumWidth);
		if (server != null)
		{
			m_editTextServer.setText(server);
		}
		
		Button signIn = (Button) m_RootLayout.findViewById(R.id.buttonSignIn);
		signIn.setOnClickListener(m_signInListener);
		
		Log.d(tag, m_RootLayout.toString());
		
		return m_RootLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	String tag;	
}
