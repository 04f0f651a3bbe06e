package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.MalformedURLException;
import java.net.URL;

public class LDLoginActivity extends Activity {
	/**
	 * Intent extra keys written by filloutIntent and read in onCreate.
	 */
	private static final String SERVER = "server";
	private static final String USER_NAME = "userName";
	/**
	 * Message.what codes sent from SetSettingsTask to mHandler, which maps each one to its own
	 * text; the values only need to differ from one another.
	 */
	private static final int BAD_USERNAME = 0;
	private static final int BAD_SERVER = 1;
	private static final int SAVE_FAILED = 2;
	private static final int AUTH_FAILED = 3;
	private static final int DEVICE_NOT_ENROLLED = 4;
	private static final int EMPTY_USERNAME = 5;
	private static final int LDAP_NOT_CONFIG = 6;
	private static final int LOGIN_NOT_ALLOW = 7;
	private static final int UNKNOWN_ERROR = 8;
	private static final int CSA_LDAP_ERROR = 9;
	private static final int LDAP_AUTH_ERROR = 10;
	private static final String tag = "LDloginActivity";
	/**
	 * TextSize is in dip and is applied only on small devices. The two field widths go to setWidth
	 * in pixels, and MIN_WIDTH is the floor, in pixels, of getMinLayoutWidth.
	 */
	private static final int TextSize = 13;
	private static final int TextViewWidth_phone = 200;
	private static final int TextViewWidth_Pad = 350;
	private static final int MIN_WIDTH = 300;

	private ProgressDialog progressDialog;


	TextView m_textViewUserName;
	TextView m_editTextPassword;
	TextView m_editTextServer;
	Button m_signBtn;
	CheckBox m_editServerCkb;

	LoginDialog m_loginDialog;

	View.OnClickListener m_signInListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button btn = (Button) v;
			// The button stays disabled while the task runs, so a second tap cannot start a second
			// check. onPostExecute re-enables it only on failure, since success finishes the
			// activity.
			btn.setEnabled(false);
			btn.setText(getString(R.string.LOGIN_ING));

			progressDialog = ProgressDialog.show(
					LDLoginActivity.this,
					LDLoginActivity.this.getResources().getString(
							R.string.checking),
					LDLoginActivity.this.getResources().getString(
							R.string.checking_server_settings));

			new SetSettingsTask().execute();

		}
	};

	View.OnClickListener m_editServerListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox ck = (CheckBox) v;

			// INVISIBLE hides the server field but keeps its space, so the form does not shift
			// when the box is toggled.
			if (!ck.isChecked()) {
				m_editTextServer.setVisibility(View.INVISIBLE);
			} else {
				m_editTextServer.setVisibility(View.VISIBLE);
			}

		}
	};

	View.OnClickListener m_infoListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * Builds the user name and server extras read in onCreate. It also stores the handler that
	 * gets ItMobileMain.FINISH on Back. The handler is static, so the last caller's handler is
	 * used.
	 */
	public static Bundle filloutIntent(String userName, String server,
			Handler handler) {
		Bundle bundle = new Bundle();

		bundle.putString(USER_NAME, userName);
		bundle.putString(SERVER, server);

		m_handler = handler;

		return bundle;
	}

	/**
	 * doInBackground runs on a worker thread, so it does not show failures itself but posts them
	 * to mHandler, which handles them on the UI thread. The Boolean result reaches onPostExecute,
	 * also on the UI thread.
	 */
	public class SetSettingsTask extends AsyncTask<Void, Void, Boolean> {
		itmarketClient m_client = null;

		@Override
		protected void onPostExecute(Boolean credsPassed) {
			if (progressDialog != null) {
				if (!LDLoginActivity.this.isFinishing()) {
					progressDialog.dismiss();
				}
			}

			// credsPassed is true only for STATUS_OK, after the credentials were saved.
			if (credsPassed) {
				loginClicked();
			} else {
				m_signBtn.setEnabled(true);
				m_signBtn.setText(getString(R.string.SignInText));
			}
		}

		private String handlProtocol(String serverAddress) {
			String address = serverAddress;
			try {
				if (Utilities.isValidEmailAddress(serverAddress)) {
					String domain = Utilities.getHostname(serverAddress);
					DNS dns = new DNS();
					serverAddress = Utilities.DNSLookup(domain,
							Utilities.LDLAUNCHPAD, dns);
					if (!serverAddress.startsWith("http")) {
						serverAddress = "https://" + serverAddress;
					}
					address = serverAddress;
				} else {
					URL url = new URL(serverAddress);
					if (!url.getProtocol().toLowerCase().equals("https")) {
						url = new URL("https", url.getHost(), url.getPort(), url.getFile());
					}
					address = url.toExternalForm();
				}

			}

			catch (MalformedURLException e) {
				e.printStackTrace();
				Log.v(tag, "Handl Protocol error with " + serverAddress);
				address = "https://" + serverAddress;
			}

			return address;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			// If any field is missing, the task returns false without a message, so only the
			// button is restored.
			if (m_textViewUserName != null && m_editTextPassword != null
					&& m_editTextServer != null) {
				String userName = m_textViewUserName.getText().toString()
						.trim();
				String password = m_editTextPassword.getText().toString()
						.trim();
				// The server text is not trimmed, unlike the user name and password.
				String server = m_editTextServer.getText().toString();

				// Allow sign-in with username and password both empty
				if (!(userName.equals("") && password.equals(""))) {
					String[] splitUser = userName.split("\\\\");
					if (userName.equals("") || splitUser.length != 2) {
						mHandler.sendMessage(mHandler.obtainMessage(BAD_USERNAME));
						return result;
					}
				}
				if (server == null || server.equals("")) {
					mHandler.sendMessage(mHandler.obtainMessage(BAD_SERVER));
					return result;
				}
				// From here on only the https address is used, both for the check and for the
				// saved credentials.
				server = handlProtocol(server);

				int retCode = ItMobileSettings.tryAuthicate(LDLoginActivity.this, userName,password, server);

				switch (retCode) {
				case ItMobileSettings.STATUS_OK:
					result = true;
					// Saved before onPostExecute calls loginClicked, which wakes the waiting
					// thread.
					ItMobileSettings.SaveCreds(LDLoginActivity.this, userName, password, server);
					 break;
				case ItMobileSettings.STATUS_DEVICE_NOT_FOUND:
					mHandler.sendMessage(mHandler
							.obtainMessage(DEVICE_NOT_ENROLLED));
					break;
				case ItMobileSettings.STATUS_LDAP_NOT_CONFIG:
					mHandler.sendMessage(mHandler
							.obtainMessage(LDAP_NOT_CONFIG));
					break;
				case ItMobileSettings.STATUS_LOGIN_USER_NOT_ALLOW:
					mHandler.sendMessage(mHandler
							.obtainMessage(LOGIN_NOT_ALLOW));
					break;
				case ItMobileSettings.STATUS_UNKNOWN_ERROR:
					mHandler.sendMessage(mHandler
							.obtainMessage(UNKNOWN_ERROR));
					break;
				case ItMobileSettings.STATUS_CSA_LDAP_ERROR:
					mHandler.sendMessage(mHandler
							.obtainMessage(CSA_LDAP_ERROR));
					break;
				case ItMobileSettings.STATUS_LDAP_NEED_CREDENTIAL:
					mHandler.sendMessage(mHandler
							.obtainMessage(LDAP_AUTH_ERROR));
					break;
				// Any status not listed above is shown as AUTH_FAILED.
				default:
					mHandler
							.sendMessage(mHandler.obtainMessage(AUTH_FAILED));
				}
			}

			return result;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast toast = null;

			switch (msg.what) {
			case BAD_USERNAME:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_badusername, 3);
				break;
			case BAD_SERVER:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_badserver, 3);
				break;
			case SAVE_FAILED:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_savefailed, 3);
				break;
			case AUTH_FAILED:
				// The SaaS check reads the raw field text, not the https address used for sign-in.
				if (ItMobileSettings.IsSaasMode(m_editTextServer.getText().toString())){
					toast = Toast.makeText(LDLoginActivity.this,
							R.string.login_toast_authfailed_saas, 3);
				}else{
					toast = Toast.makeText(LDLoginActivity.this,
							R.string.login_toast_authfailed, 3);					
				}
				break;
			case DEVICE_NOT_ENROLLED:
				ApplicationManager AppManager = new ApplicationManager(
						LDLoginActivity.this);
				// When the named app is installed, a dialog offers to launch its package and no
				// toast is shown; otherwise a toast reports that it is not installed.
				if (AppManager.checkInstalledApp("Avalanche", true)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LDLoginActivity.this);
					builder.setMessage(
							getString(R.string.EnrollDevice))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.OKButton),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();

											Intent LaunchIntent = getPackageManager()
													.getLaunchIntentForPackage(
															"com.wavelink.android");
											startActivity(LaunchIntent);

										}
									});
					builder.setNegativeButton(
							getString(R.string.CancelButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					toast = Toast.makeText(LDLoginActivity.this,
							R.string.login_toast_avalanche_not_installed, 3);
				}

				break;
			case EMPTY_USERNAME:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_emptyusername, 3);
				break;
			case LDAP_NOT_CONFIG:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_ldap_not_config, 3);
				break;
			case LOGIN_NOT_ALLOW:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_user_not_allowed, 3);
				break;
			case UNKNOWN_ERROR:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_unknown_error, 3);
				break;
			case CSA_LDAP_ERROR:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_csa_ldap_error, 3);
				break;
			// Reuses the SaaS authentication-failed text.
			case LDAP_AUTH_ERROR:
				toast = Toast.makeText(LDLoginActivity.this,
						R.string.login_toast_authfailed_saas, 3);
				break;
			}

			// toast is null for the enrol dialog case and for any code not listed.
			if (toast != null) {
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Null until filloutIntent runs, and shared by all instances.
	 */
	private static Handler m_handler;

	@Override
	public void onBackPressed() {
		// Ignored; the back key is handled in onKeyDown.
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult;

		// Finishes and sends ItMobileMain.FINISH to the handler given to filloutIntent, so
		// filloutIntent must have run before Back is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
			Message msg = m_handler.obtainMessage(ItMobileMain.FINISH);
			m_handler.sendMessage(msg);

			// Returning true consumes Back, so the framework does not handle it again.
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LayoutInflater layoutInflater = getLayoutInflater();

		// logon root layout
		View logonroot = layoutInflater.inflate(R.layout.logon_layout, null);

		LinearLayout linearLayoutbottom = (LinearLayout) logonroot
				.findViewById(R.id.BottomLinearLayoutLogin);

		// The field form is inflated separately and placed in the bottom container of the screen
		// layout; all field lookups below search this form view.
		View logondialog = layoutInflater.inflate(R.layout.login_dialog, null);

		linearLayoutbottom.addView(logondialog);

		setContentView(logonroot);

		String userName = getIntent().getStringExtra(USER_NAME);
		String server = getIntent().getStringExtra(SERVER);
		
		// A missing or empty extra, as when start() is used, falls back to
		// ItMobileSettings.GetDefaultServerAddress().
		if (server == null || server.length() == 0){
			server = ItMobileSettings.GetDefaultServerAddress();
		}

		int minWidth = getMinLayoutWidth();

		m_textViewUserName = (TextView) logondialog
				.findViewById(R.id.editTextUserName);
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_textViewUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					TextSize);
		}
		m_textViewUserName.setMinimumWidth(minWidth);
		if (userName != null) {
			m_textViewUserName.setText(userName);
		}

		m_editTextPassword = (TextView) logondialog
				.findViewById(R.id.editTextPassword);
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_editTextPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					TextSize);
		}
		m_editTextPassword.setMinimumWidth(minWidth);

		m_editTextServer = (TextView) logondialog
				.findViewById(R.id.editTextserver);
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_editTextServer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSize);
		}
		m_editTextServer.setMinimumWidth(minWidth);
		// The server field starts hidden even when it is filled; the edit-server checkbox shows
		// it.
		m_editTextServer.setVisibility(View.INVISIBLE);
		if (server != null) {
			m_editTextServer.setText(server);
		}

		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_textViewUserName.setWidth(TextViewWidth_phone);
			m_editTextPassword.setWidth(TextViewWidth_phone);
			m_editTextServer.setWidth(TextViewWidth_phone);
		} else {
			m_textViewUserName.setWidth(TextViewWidth_Pad);
			m_editTextPassword.setWidth(TextViewWidth_Pad);
			m_editTextServer.setWidth(TextViewWidth_Pad);
		}

		m_editServerCkb = (CheckBox) logondialog
				.findViewById(R.id.buttonEditServer);
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_editServerCkb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSize);
		}
		m_editServerCkb.setOnClickListener(m_editServerListener);

		m_signBtn = (Button) logondialog.findViewById(R.id.buttonSignIn);
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			m_signBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}
		m_signBtn.setOnClickListener(m_signInListener);
	}

	/**
	 * Takes the shorter screen side in pixels and scales it by 0.5 on small tablets or 0.6
	 * otherwise. The compound assignment truncates the product to an int, and any result up to 300
	 * is raised to 300. For 720x1280 on a device that is not a small tablet, 720*0.6 gives 432;
	 * for 480x800, 480*0.6 gives 288, which is raised to 300.
	 */
	private int getMinLayoutWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels
				: dm.heightPixels;

		width *= DeviceTypeManager.getInstance().isSmallTablet() ? 0.5 : 0.6;

		if (width <= MIN_WIDTH) {
			width = MIN_WIDTH;
		}

		return width;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts the screen with no extras, so onCreate shows the default server and an empty user
	 * name, and m_handler is left as it was.
	 */
	public static void start(Context parent) {
		Intent result = new Intent(parent, LDLoginActivity.class);
		parent.startActivity(result);
	}

	/**
	 * Wakes the thread waiting on credentials, then closes the screen. In this class it is called
	 * only from onPostExecute after a successful check.
	 */
	public void loginClicked() {
		ItMobileSettings.notifyCredWaitThread();
		finish();
	}
}
