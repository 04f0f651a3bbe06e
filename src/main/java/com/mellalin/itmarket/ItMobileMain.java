/*
 * Main screen activity. It builds a top banner with buttons for the navigation list, app updates
 * and a content-type filter menu, and it shows or hides a navigation fragment beside a details
 * fragment by button, by message or by horizontal swipe. Each resume checks the login status in
 * the background, then decides whether stored credentials are cleared and whether the login screen
 * opens. A stop arms a two-minute timeout that forces this if the activity comes back later.
 * Fragments talk back through msgHandler using the integer codes declared at the top. Once
 * started, a timer repeatedly registers for push messages, and the nested UpdateActivity hosts the
 * update list.
 */
package com.mellalin.itmarket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.c2dm.C2DMessaging;

import java.util.Timer;
import java.util.TimerTask;

public class ItMobileMain extends FragmentActivity {
	private static final String TAG = "ItMobileMainC2DM";
	public static String SENDER_ID = null;
	
	/**
	 * Message codes handled by msgHandler; fragments and sendMessage post these as Message.what
	 * values.
	 */
	public static final int SHOWLIST = 0;
	public static final int HIDELIST = 1;
	public static final int SHOWTITLEANDHIDE = 2;
	public static final int LOGOUT = 3;
	public static final int MYDEVICES = 4;
	public static final int SHOWTITLE = 5;
	public static final int FINISH = 6;
	public static final String MESSAGE_KEY = "msg";

	/**
	 * Swipe thresholds in touch pixels: a move counts as a swipe when it goes more than 20
	 * sideways while staying under 15 vertically from the down point.
	 */
	private static final int SWIP_DISTANCE = 20;
	private static final int SWIP_VERTICAL_MAX = 15;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * 120000 ms, two minutes: how long the activity may stay stopped before the next resume forces
	 * a fresh login.
	 */
	public static long m_timeoutInMSec = 1000 * 120;
	/**
	 * Zero means no timeout is pending; onStop arms it and each resume clears it back to zero.
	 */
	private long m_timeout = 0;

	public LDBanner banner;
	private LDPackageManager ldpm = null;

    /**
     * Drives both the badge drawn on the update button and which click listener
     * SetUpdateButtonState installs.
     */
    int m_AppUpdateCount; // apps to update
    ImageView m_updateImageButton;
    ImageView m_listImageView;
    Button m_viewTypeButton;
	PopupWindow m_ViewTypeMenu;

	Timer timer = new Timer();
	/**
	 * Runs on the main thread, so the push registration that the timer thread asks for happens
	 * there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1:
					C2DMessaging.register(ItMobileMain.this, SENDER_ID);
	        		Log.v(TAG, "Called C2DMessaging.register");
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Executed on the Timer's own thread; it only posts what=1 to handler and does no work itself.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Make sure the shared device-type and package-manager singletons exist and point at this
		// activity before anything else uses them.
		DeviceTypeManager.getInstance(this);
	
		if (null == ldpm){
			ldpm = LDPackageManager.getInstance(); 
			ldpm.SetApp(this);
		}
		// Analytics session start; paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The status may come from the server, so it is asked for in the background and the rest
		// runs on the main thread once it is known.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return checkLoginStatus();
			}

			@Override
			protected void onPostExecute(String status) {
				// checkLoginStatus never returns null, so status can be compared directly. A true
				// status means anonymous login works: stored user and password are blanked and
				// anonymous sign-in is recorded.
				if (	status.equals(ItMobileSettings.LOGIN_STATUS_TRUE))	
				{
					ItMobileSettings.SetUserName(ItMobileMain.this, "");
					ItMobileSettings.SetPassword(ItMobileMain.this, "");
					ItMobileSettings.SetAuth( ItMobileMain.this);
					ItMobileSettings.SetSigninAnonymous(ItMobileMain.this, true);
				}else
				{
					boolean annonymousSign  = ItMobileSettings.GetSigninAnonymous(ItMobileMain.this);
					// A device that was signed in anonymously must log in again once anonymous
					// login is no longer possible, unless the check itself failed with an
					// exception. The flag is cleared so this happens only once.
					if ( annonymousSign && !status.equals(ItMobileSettings.LOGIN_STATUS_EXCEPTION))
					{
						status = ItMobileSettings.LOGIN_STATUS_NOW;
						ItMobileSettings.SetSigninAnonymous(ItMobileMain.this, false);
					}
					long curTime = System.currentTimeMillis();
					// Example: stopped at time T, resumed at T+150 s; m_timeout is T+120 s, so
					// curTime passes it and auth is cleared even though the status was "false".
					if ( status.equals(ItMobileSettings.LOGIN_STATUS_NOW) || (m_timeout > 0  && curTime > m_timeout) )
					{
						ItMobileSettings.SetFirstRun(ItMobileMain.this, true);
						ItMobileSettings.ClearAuth( ItMobileMain.this);
					}
				}
				// Always runs after the decision above; it opens the login screen when credentials
				// are missing or a first-run check fails.
				new LoginIfNoCredsTask().execute();
				m_timeout  =0;
			}
		}.execute();
	}
	

	
	@Override
	public void onStop() {
		// Arms the inactivity timeout that onResume compares against.
		m_timeout = System.currentTimeMillis() + m_timeoutInMSec;
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// the push registration timer goes with its activity
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Fresh activity: no pending inactivity timeout.
		m_timeout = 0;
        super.onCreate(savedInstanceState);
		ldpm = LDPackageManager.getInstance();
		ldpm.SetApp(this);
		LDSettings.SetApp(this);
		final DeviceTypeManager devicemanage = DeviceTypeManager.getInstance(this);
		
		boolean isSmallDevice = devicemanage.isSmallDevice();
		// Small devices are locked to portrait.
		if(isSmallDevice)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        setContentView(R.layout.fragment_layout);
        
        // m_rootLayout is also re-fetched in SetBackgroundResource, so the background can be
        // reapplied after configuration changes.
        m_rootLayout = (ViewSwitcher)findViewById(R.id.rootLinearLayout);
        SetBackgroundResource();
        
        m_naviLayout = (LinearLayout)findViewById(R.id.navigation_layout);
        m_detailLayout = (LinearLayout)findViewById(R.id.details);
        
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        // Everything below depends on the banner container; a layout without it gets no banner,
        // buttons or fragment handler.
        if (null != bannerLayout) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			banner = new LDBanner(this, bannerLayout);
			// Banner height scales with density: density 2.0 gives 2.0 / 2 * 70 = 70 px, density
			// 1.5 gives 52 px after the int cast.
			LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            (int) (metrics.density / 2 * 70));

                    banner.setLayoutParams(bannerParams);
                    banner.setPadding(12, 0, 12, 0);
                    if(LDSettings.IsSaasMode(this)){
                    	banner.setText(getString(R.string.FolderTreeRoot));
                    }else{                    
                    	banner.setText(getString(R.string.MyMellalin));
                    }

                    m_listImageView = new ImageView(this);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    m_listImageView.setLayoutParams(lp);
                    m_listImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    m_listImageView.setOnClickListener(m_ListButtonListener);
                    m_listImageView.setBackgroundResource(R.drawable.roundcategroy);
                    
                    m_updateImageButton = new ImageView(this);
                    m_updateImageButton.setOnClickListener(m_UpdateButtonListener);
                
                    // Small devices get only the list and update buttons; larger ones also get a
                    // "view type" label and filter button, with a blank 40-wide spacer between the
                    // list and update buttons.
                    if(isSmallDevice){
	                    banner.addLeftButton(m_listImageView);
	                    banner.addRightImageButton(m_updateImageButton);
				    }else{
				    	TextView viewText= new TextView(this);
						viewText.setText(getResources().getString(R.string.ViewType_Titile));				    	
				    	viewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				    	viewText.setTypeface(null, Typeface.BOLD);
				    	viewText.setTextColor(Color.WHITE);
				    	viewText.setPadding(0, 0, 10, 0);				    	
						
				    	m_viewTypeButton = new Button(this);
				    	// The button label starts from the filter that is currently stored in
				    	// ViewFilter.
				    	m_viewTypeButton.setText(getFilterType());
				    	m_viewTypeButton.setOnClickListener(m_ViewTypeListener);
				    	m_viewTypeButton.setTextColor(Color.WHITE);
				    	m_viewTypeButton.setBackgroundResource(R.drawable.view_btn);
				    	m_viewTypeButton.setPadding(5, 5, 5, 5);
	
	                    TextView blankView= new TextView(this);
	                    blankView.setMinimumWidth(40);
                    
                    banner.addRightButton(viewText);
                    banner.addRightButton(m_viewTypeButton);                    
                    banner.addLeftButton(m_listImageView);
                    banner.addLeftButton(blankView);
                    banner.addLeftButton(m_updateImageButton);
                   
				    }

                    banner.setOnClickListener(LDBannerListener);
                    // Must run after m_updateImageButton is created, because it installs that
                    // button's click listener.
                    SetUpdateButtonState();
                    NavigationFragment mf = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
                    // Gives the navigation fragment the handler it uses to post the codes declared
                    // above.
                    mf.setHandler(msgHandler);
        }
        
    }

	View.OnClickListener LDBannerListener = new View.OnClickListener() {
	@Override
		public void onClick(View view) {
			CheckPopupWindow(view);
		}
	};

	/**
	 * Central dispatcher for the message codes; runs on the main thread, so fragments and tasks
	 * can post to it safely.
	 */
	private Handler msgHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SHOWLIST:
				doShow();
				break;
			case HIDELIST:
				doHide();
				break;
			// Sets the banner title; in SaaS mode the navigation list stays open after the
			// selection.
			case SHOWTITLEANDHIDE:
				String titlestr = (String) msg.obj;
				banner.setText(titlestr);
				if( !ldpm.GetSaasMode()){
					doHide();
				}
				break;
			case SHOWTITLE:
				String title = (String) msg.obj;
				banner.setText(title);
				break;
				
			case LOGOUT:
				new LogoutTask().execute();
				break;
			case FINISH:
				finish();
				break;
			// Refreshes whatever details fragment the navigation fragment currently tracks.
			case MYDEVICES:			
				DetailsFragment curDetailFragment = NavigationFragment.getDetailsFragment();
				curDetailFragment.refreshView();
				
				break;
			default:
				break;
			}

		}
	};	

	
	
	/**
	 * Used while updates are pending: closes any open menu and opens the separate update screen.
	 */
	View.OnClickListener m_UpdateButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			CheckPopupWindow(view);
			Intent intent = new Intent();
        	intent.setClass(ItMobileMain.this, ItMobileMain.UpdateActivity.class);
        	ItMobileMain.this.startActivity(intent);	
		}
	};
	
	PopupWindow m_UpdateMenu;
	/**
	 * Toggles the navigation list.
	 */
	View.OnClickListener m_ListButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			CheckPopupWindow(view);
			doListNavigationFragment	();
		}
	};
	
    /**
     * One flag shared by both popups (view-type menu and update menu): at most one is treated as
     * open, and a touch down anywhere closes it via dispatchTouchEvent.
     */
    boolean m_IsShowPopWindow;
	/**
	 * Applied each time the view-type menu is built; enableDeviceBtn changes it.
	 */
	private int viewDevicesVisibility  = View.VISIBLE;
    View.OnClickListener m_ViewTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// First click builds a new popup under the filter button, shifted 155 left; a second
			// click dismisses it. Sizes are 250x320 on small devices and 310x330 otherwise.
			if(!m_IsShowPopWindow) {
				LayoutInflater factory = getLayoutInflater();
				final View m_popWin = factory.inflate(R.layout.viewtypemenu_layout, null);
				int width =250;
				int height =320;
				int xoff=-155;
				boolean isSmallDevice = DeviceTypeManager.getInstance().isSmallDevice();				
				if(!isSmallDevice){
					width =310;
					height =330;						
				}	
				m_ViewTypeMenu = new PopupWindow(m_popWin, width, height);
				m_ViewTypeMenu.showAsDropDown(m_viewTypeButton, xoff, 0);
				
				m_ViewAll = (TextView)m_popWin.findViewById(R.id.buttonAll);
				m_ViewApps = (TextView)m_popWin.findViewById(R.id.buttonApps);
				m_ViewDocs = (TextView)m_popWin.findViewById(R.id.buttonDocs);			
				m_ViewLinks = (TextView)m_popWin.findViewById(R.id.buttonLinks);
				m_ViewDevices = (TextView)m_popWin.findViewById(R.id.buttonDevices);
			
				if(!isSmallDevice){
					int font_size = 15;
					TextView selectView = (TextView)m_popWin.findViewById(R.id.textSelect);
					selectView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
					
					m_ViewAll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
					m_ViewApps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
					m_ViewDocs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
					m_ViewLinks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
					m_ViewDevices.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);						
				}
				m_ViewAll.setOnClickListener(m_ViewTypeButtonListener);
				m_ViewApps.setOnClickListener(m_ViewTypeButtonListener);
				m_ViewDocs.setOnClickListener(m_ViewTypeButtonListener);
				m_ViewLinks.setOnClickListener(m_ViewTypeButtonListener);
				m_ViewDevices.setOnClickListener(m_ViewTypeButtonListener);
			
				m_ViewAll.setOnTouchListener(m_ViewTypeButtonOnTouchListener);
				m_ViewApps.setOnTouchListener(m_ViewTypeButtonOnTouchListener);
				m_ViewDocs.setOnTouchListener(m_ViewTypeButtonOnTouchListener);
				m_ViewLinks.setOnTouchListener(m_ViewTypeButtonOnTouchListener);
				m_ViewDevices.setOnTouchListener(m_ViewTypeButtonOnTouchListener);

				// The Devices entry is hidden when enableDeviceBtn(false) was called.
				m_ViewDevices.setVisibility(viewDevicesVisibility);
				m_IsShowPopWindow = true;
				
				// Marks the entry that matches the current filter as pressed, so the active choice
				// shows as highlighted.
				dispatchMenuState(false);
			}
			else {
				m_ViewTypeMenu.dismiss();
				m_IsShowPopWindow = false;
			}
		}
		};
		
		/**
		 * Installed while no updates are pending: the update button then toggles a small popup
		 * instead of opening the update screen.
		 */
		View.OnClickListener m_UpdateButtonListenerMenu = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!m_IsShowPopWindow) {
					LayoutInflater factory = getLayoutInflater();
					final View m_popUpdWin = factory.inflate(R.layout.updatemenu_layout, null);
					
					DisplayMetrics dm = new DisplayMetrics(); 
					ItMobileMain.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The popup is square, half the shorter screen side: on 800x480 it is 240x240.
					int winHeight = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
					int winWidth = winHeight / 2;
					int xoff=-88;					
					
					m_UpdateMenu = new PopupWindow(m_popUpdWin, winWidth, winHeight / 2);
					m_UpdateMenu.showAsDropDown(m_updateImageButton, xoff, 0);
					m_IsShowPopWindow = true;
				}
				else {
					m_UpdateMenu.dismiss();
					m_IsShowPopWindow = false;
				}
			}
		};

	/**
	 * Per-gesture swipe state: isDispatched allows one show/hide per gesture; isMyEvent records
	 * that this gesture was used as a swipe.
	 */
	private boolean isDispatched = false;	
	private boolean isMyEvent = false;
	
	
	View.OnClickListener m_ViewTypeButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{			
			// Chooses the filter by comparing the tapped entry's text against the localized
			// labels, so it depends on the layout using those same strings.
			TextView text = (TextView)view;
			CharSequence viewtype= text.getText();
			
			NavigationFragment tf = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.titles );
			// The navigation list is re-enabled for every choice; only Devices turns it off again
			// below.
			tf.enableNavList(true);
			
			if(viewtype.toString().equals(getResources().getString(R.string.ViewType_All))){				
				m_viewTypeButton.setText(R.string.ViewType_All);			
				DetailsFragment.setViewFilter(ViewFilter.ALL);
				DetailsFragment curDetailFragment = NavigationFragment.getDetailsFragment();
				curDetailFragment.refreshView();
			}			
			else if(viewtype.toString().equals(getResources().getString(R.string.ViewType_Apps))){
				m_viewTypeButton.setText(R.string.ViewType_Apps);
				DetailsFragment.setViewFilter(1);
				DetailsFragment curDetailFragment = NavigationFragment.getDetailsFragment();
				curDetailFragment.refreshView();			
			}
			else if(viewtype.toString().equals(getResources().getString(R.string.ViewType_Docs))){
				m_viewTypeButton.setText(R.string.ViewType_Docs);
				
				DetailsFragment.setViewFilter(2);
				DetailsFragment curDetailFragment = NavigationFragment.getDetailsFragment();
				curDetailFragment.refreshView();				
			}
			else if(viewtype.toString().equals(getResources().getString(R.string.ViewType_Links))){
				m_viewTypeButton.setText(R.string.ViewType_Links);
				
				DetailsFragment.setViewFilter(3);
				DetailsFragment curDetailFragment = NavigationFragment.getDetailsFragment();
				curDetailFragment.refreshView();		
			}
			else if(viewtype.toString().equals(getResources().getString(R.string.ViewType_Devices))){
				// Devices mode disables the navigation list and loads the device list
				// asynchronously; the progress dialog is handed to the manager, which is left to
				// close it.
				DetailsFragment.setViewFilter(4);
				
				m_viewTypeButton.setText(R.string.ViewType_Devices);
				tf.enableNavList(false);
					
				final ProgressDialog progressDialog = ProgressDialog.show(ItMobileMain.this, 
					getResources().getString(R.string.Load),
									getResources().getString(R.string.Load_Devices));


				MyDevicesManager mdm = MyDevicesManager.getInstance();
				mdm.downloadMydevicesAsyc(ItMobileMain.this, progressDialog);
			}
			// Runs for any entry, including text that matched none of the labels.
			m_ViewTypeMenu.dismiss();
			m_IsShowPopWindow = false;
			
		}
	};
	
	/**
	 * Any touch on a menu entry clears the pressed look of the current filter's entry. It returns
	 * false so the click listener still gets the tap.
	 */
	View.OnTouchListener m_ViewTypeButtonOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View view, MotionEvent event)
		{
			dispatchMenuState(true);
			
			return false;
		}
	};

	/**
	 * True while the navigation list is hidden; only doHide and doShow change it, and the swipe
	 * and tap logic reads it.
	 */
	boolean mHide = true;

	/**
	 * Shows errormsgId with a single button; both that button and cancelling the dialog lead to a
	 * logout.
	 */
	public void showLogoutDialog( int errormsgId){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getResources().getText(errormsgId));
		builder.setPositiveButton(getResources().getText(R.string.info_session_expired_btn_txt),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new LogoutTask().execute();
				
			}
		});
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						new LogoutTask().execute();					
					}
				}
		);
		
		AlertDialog ad = builder.create();
		ad.show();

	}

	/**
	 * Decides in the background whether the login screen is needed, then opens it on the main
	 * thread.
	 */
	private class LoginIfNoCredsTask extends AsyncTask<Void, Void, Boolean> {

		private String userName;
		private String server;
		@Override
		protected void onPostExecute(Boolean result) {
				// A null root layout means onCreate found no main layout, and then no login screen
				// is started.
				if((!result)&&(null != m_rootLayout))
				{
				
					Intent intent = new Intent(ItMobileMain.this, LDLoginActivity.class);

					// Pre-fills the login screen with the stored user and server and passes
					// msgHandler so the login screen can send the codes above.
					intent.putExtras(LDLoginActivity.filloutIntent(userName, server, msgHandler));
					ItMobileMain.this.startActivity(intent);
				}
			}

		@Override
		protected Boolean doInBackground(Void... params) {
			userName = ItMobileSettings.GetUserName(ItMobileMain.this);			
			server = ItMobileSettings.GetServer(ItMobileMain.this);

			Boolean result = ItMobileSettings.CheckCreds(ItMobileMain.this);
			Boolean firstRun= ItMobileSettings.GetFirstRun(ItMobileMain.this);
			// Only on first run and only for non-SaaS servers are the stored credentials checked
			// against the server.
			if ( firstRun)
			{
				if ( ItMobileSettings.IsSaasMode(server) == false)
				{
					if ( userName != null && userName.length() != 0&& server != null && server.length() != 0)
					{
						String password = ItMobileSettings.GetPassword(ItMobileMain.this);
						if ( password == null || password.length() == 0)
							password = "1111111111111111";
						int responce = ItMobileSettings.tryAuthicate(ItMobileMain.this, userName, password, server, 20);	
						if ( responce != ItMobileSettings.STATUS_OK)
						{
							result = false;
							// On an unknown error the stored server is replaced by the default
							// address, so the login screen opens pre-filled with it.
							if ( responce == ItMobileSettings.STATUS_UNKNOWN_ERROR){
								server = ItMobileSettings.GetDefaultServerAddress();
								ItMobileSettings.SetServer(ItMobileMain.this, server);
							}
						}
					}else{				
						result = false;
					}
				}
				
				// Cleared after one attempt; onResume sets it back when a relogin is forced.
				ItMobileSettings.SetFirstRun(ItMobileMain.this, false);
			}
			
			return result;
		}
	}

	/**
	 * Removes stored settings off the main thread, then relaunches through logout() on the main
	 * thread even when removal failed.
	 */
	class LogoutTask extends AsyncTask<Void, Void, Void> {

		static final String tag = "LogoutTask";

		@Override
		protected void onPostExecute(Void result) {
			logout();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				LDSettings.removeSettings(ItMobileMain.this);
			} catch (LDFilePropertiesException e) {
				e.printStackTrace();
				Log.v(tag, "Remove settings failed");
			}

			return null;
		}
	}

	/**
	 * Clears packages, detail views and the filter, then finishes this instance and starts a new
	 * one as a new task, so onCreate and the login checks run again.
	 */
	private void logout() {
		ldpm.ClearPackage();

		LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.details);
		if (null != detailsLayout)
			detailsLayout.removeAllViews();

		ViewFilter.getInstance().reset();

		// Relaunch the activity
		finish();
		Intent intent = new Intent();
		intent.setClass(this, ItMobileMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}
    
	// Returns "loginNow" when credentials or server are missing, the anonymous
	// login result in SaaS mode when there is one, otherwise "false".
	private String checkLoginStatus() {

		String ret = ItMobileSettings.LOGIN_STATUS_FALSE;
		if (!ItMobileSettings.CheckCreds(this)) {
			ret = ItMobileSettings.LOGIN_STATUS_NOW;
		} else {

			if (ldpm.GetSaasMode()) {
				String server = ItMobileSettings.GetServer(this);

				if (null != server && server.length() != 0) {

					// test anonymous login
					ret = ItMobileSettings.tryCanAnonymousLogin(this, server, 20);
					// A null answer from the anonymous check is treated like "false".
					if (null == ret) {
						ret = ItMobileSettings.LOGIN_STATUS_FALSE;
					}
				} else {
					ret = ItMobileSettings.LOGIN_STATUS_NOW;
				}
			}
		}
		return ret;
	}

	public void CheckPopupWindow(View view){
		int key = view.getId();
		if( (key != R.id.LinearLayoutpopupwindows) ||
			(key != R.id.arrowhead) ||
			(key != R.id.LinearLayoutpopupButton) ||
			(key != R.id.buttonAll) ||
			(key != R.id.buttonApps) ||
			(key != R.id.buttonDocs) ||
			(key != R.id.buttonLinks))
		{
			// Dismisses the view-type menu if one has ever been created and clears the shared open
			// flag.
			if(m_ViewTypeMenu!=null){
				m_ViewTypeMenu.dismiss();	
				m_IsShowPopWindow=false;
			}								
		}
	}
	/**
	 * Takes effect the next time the menu is built. When hiding Devices while it is selected, only
	 * the button label is switched back to All.
	 */
	public void enableDeviceBtn(boolean enable){
		viewDevicesVisibility  = (enable)?View.VISIBLE:View.GONE;
		
		if(	(viewDevicesVisibility==View.GONE) && (m_viewTypeButton.getText().toString().equals(ItMobileMain.this.getString(R.string.ViewType_Devices)))){			
			m_viewTypeButton.setText(R.string.ViewType_All); 			
		}		
	}
	
	/**
	 * isClicked=false marks the current filter's entry as pressed; true clears it. Filter values 1
	 * to 4 are apps, docs, links and devices, and ViewFilter.ALL is all.
	 */
	private void dispatchMenuState(boolean isClicked){
			
		switch(ViewFilter.getInstance().getFilter()){
		case ViewFilter.ALL:
			m_ViewAll.setPressed(!isClicked);
			break;
		case 1:
			m_ViewApps.setPressed(!isClicked);
			break;
		case 2:
			m_ViewDocs.setPressed(!isClicked);
			break;
		case 3:
			m_ViewLinks.setPressed(!isClicked);
			break;
		case 4:
			m_ViewDevices.setPressed(!isClicked);
			break;
		}
	
	}
	
	/**
	 * Maps the stored filter to its label resource, using the same codes as dispatchMenuState; an
	 * unmatched filter leaves the id at 0.
	 */
	private int getFilterType(){
		int filterstrId=0;
		
		switch(ViewFilter.getInstance().getFilter()){
		case ViewFilter.ALL:
			filterstrId = R.string.ViewType_All;
			break;
		case 1:
			filterstrId = R.string.ViewType_Apps;
			break;
		case 2:
			filterstrId = R.string.ViewType_Docs;
			break;
		case 3:
			filterstrId = R.string.ViewType_Links;
			break;
		case 4:
			filterstrId = R.string.ViewType_Devices;
			break;
		}
		
		return filterstrId;
	
	}
    
    /**
     * Posts a code to msgHandler so it is handled later on the main thread rather than in the
     * current call.
     */
    void sendMessage(int message){
		Message msg = msgHandler.obtainMessage(message);
		msgHandler.sendMessage(msg);
	}
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	
		boolean result = true;
		
		
		// Touch events are inspected before any child view sees them, so swipes and taps outside
		// the list work anywhere on the screen.
		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			isMyEvent = false;			
			isDispatched = true;
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			
			// A down touch while a popup is open only closes the popup; the event is consumed and
			// children never see it.
			if (m_IsShowPopWindow) {
				closePopWindow();
				break;			
			}
			// a touch right of the open navigation list hides it
			if ( !mHide )
			{	
				int[] thisloc =  {0,0};
				m_detailLayout.getLocationInWindow(thisloc);
				// Compares the touch x with the left edge of the details pane; a touch right of
				// that edge hides the list and is consumed.
				if ( thisloc[0] < mLastMotionX)
				{
					sendMessage(HIDELIST);
					break;
				}
			}
			result = super.dispatchTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: down at (100,200), move to (125,205): absDy 5 is under 15 and dx 25 is over
			// 20, so a hidden list is shown once and isDispatched blocks further triggers in this
			// gesture.
			if (isDispatched) {
				
		        float x = ev.getX();
				float y = ev.getY();
				float dx = x - mLastMotionX;

				float absDy = 0;
				if (y >= mLastMotionY) {
					absDy = y - mLastMotionY;
				} else {
					absDy = mLastMotionY - y;
				}

				// horizontal swipe shows or hides the navigation list
				if (absDy < SWIP_VERTICAL_MAX) {
					float absDx = 0;
					if (dx > 0) {
						absDx = dx;

						if (absDx > SWIP_DISTANCE && mHide) {
							isDispatched = false;
							sendMessage(SHOWLIST);
							isMyEvent = true;				
						}
					} else {
						absDx = -1 * dx;

						if (absDx > SWIP_DISTANCE && !mHide) {
							isDispatched = false;
							sendMessage(HIDELIST);
							isMyEvent = true;
						}
					}
				}
			}
			
			// Move events are always passed on, even when they triggered a swipe.
			result = super.dispatchTouchEvent(ev);
			
			break;

		case MotionEvent.ACTION_UP:
			if(isMyEvent){
				// After a swipe, the up event reaches the children as a cancel, so the view under
				// the finger does not also register a click.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				result =  super.dispatchTouchEvent(ev);
				
			}else{
				result =  super.dispatchTouchEvent(ev);
			}
			
			break;
		default:
			result =  super.dispatchTouchEvent(ev);
			break;
		}
		return result;
	}
	
	LinearLayout m_naviLayout ;
	LinearLayout m_detailLayout;

	private void doListNavigationFragment(){
		if (!mHide) {
			doHide();

		} else {
			doShow();

		}
	}
	
	/**
	 * Hides the navigation container and fragment with a fade. Visibility, fragment state and
	 * mHide are changed together so they stay in step.
	 */
	private void doHide()
	{
		FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
		NavigationFragment tf = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		m_naviLayout.setVisibility(LinearLayout.GONE);
		ft.hide(tf);
		tf.Hide();
		 ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
       
        ft.commit();
		mHide = true;	
	}
	
	private void doShow()
	{
		FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
		NavigationFragment tf = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		// The container is made visible before the transaction commits, and a slide-in animation
		// of 80 ms plays on it after.
		m_naviLayout.setVisibility(LinearLayout.VISIBLE);
		
		ft.show(tf);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		 
        ft.commit();
		mHide = false;		
		tf.Show();
		 Animation in = AnimationUtils.makeInAnimation(this, true);
		in.setDuration(80);
	    m_naviLayout.startAnimation(in);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// The background and details pane are redone when orientation or another configuration
		// changes.
		SetBackgroundResource();
	
		DetailsFragment detailf = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detailsf);
        if(detailf!=null)	
        	detailf .refreshView();
	
	}
	
	private void SetBackgroundResource(){
        m_rootLayout = (ViewSwitcher)findViewById(R.id.rootLinearLayout);
                
        if(m_rootLayout!=null)	
        	m_rootLayout.setBackgroundResource(R.drawable.bglayer);
            
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit window pixel format.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /*
     * Called when apps finish update
     * it will decrease m_AppUpdateCount by one
     */
    public void updateUpdateAppBtn() {
    	// The count never goes below zero. The badge icon is built first and is used only while
    	// updates remain; at zero the plain icon is shown.
    	if (m_AppUpdateCount != 0){
    		m_AppUpdateCount -= 1;
    	}
    	if (m_updateImageButton != null) {
	        Resources res = getResources();
	        Drawable drawable = res.getDrawable(R.drawable.update);
	        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
	        Bitmap tmpBitmap = bitmap;
	        bitmap = generatorUpdateAppCountIcon(bitmap);
	        m_updateImageButton.setImageDrawable(
	        		new BitmapDrawable(m_AppUpdateCount != 0 ? bitmap : tmpBitmap));
	        // Re-evaluated after each change, because the listener depends on whether the count
	        // reached zero.
	        SetUpdateButtonState();
    	}
    }
    
    /*
     * Called when application get update message num
     */
    public void SetUpdateAppNumber(int number) {
        // The count is stored even when there is no update button, for example when the banner was
        // not built.
        m_AppUpdateCount = number;
        if (m_updateImageButton == null)
        	return;
        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.update);
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        bitmap = number != 0 ? generatorUpdateAppCountIcon(bitmap) : bitmap;
        m_updateImageButton.setImageDrawable(new BitmapDrawable(bitmap));
        SetUpdateButtonState();
    }
    
	/**
	 * Zero pending updates: the button toggles the small popup menu; otherwise it opens
	 * UpdateActivity.
	 */
	public void SetUpdateButtonState() {
		if ((m_AppUpdateCount == 0) && (m_updateImageButton != null)) 
		{
			m_updateImageButton.setOnClickListener(m_UpdateButtonListenerMenu);	
		}
		else
		{ 
			m_updateImageButton.setOnClickListener(m_UpdateButtonListener);	
		}
	}
	
    /**
     * Draws an 80x40 badge: the icon scaled into the left 40x40, then a white circle with radius
     * 14 and a red circle with radius 10, both centered at (44,20), and the count in white with
     * its baseline at x=40, y=26.
     */
    private Bitmap generatorUpdateAppCountIcon(Bitmap icon) {
    	// need to get the res size by multi static int
    	int iconSize = 40;
    	int iconSpace = iconSize;
    	Bitmap tempBitMap = Bitmap.createBitmap(iconSize * 2, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitMap);
        // need to set filterBitmap and Dithers for drawing Bitmap to Canvas
        Paint bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true); 
        Rect src = new Rect(0,0,icon.getWidth(),icon.getHeight());  
        Rect dst = new Rect(0,0,iconSize,iconSize);  
        canvas.drawBitmap(icon, src, dst, bitmapPaint);  
        
        // need to get color from res attr
        Paint bgCirclePaint = new Paint();
        bgCirclePaint.setColor(Color.WHITE);
        canvas.drawCircle((float) (iconSpace * 1.1), iconSize / 2, (float) (iconSize / 2.0 * 0.7), bgCirclePaint);
        Paint frCirclePaint = new Paint();
        frCirclePaint.setColor(Color.RED);
        canvas.drawCircle((float) (iconSpace * 1.1), iconSize / 2, (float) (iconSize / 2.0 * 0.5), frCirclePaint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        // Text size is 14 on small devices and 16 otherwise, in raw pixels since Paint uses no
        // density scaling.
        int fontSize = DeviceTypeManager.getInstance().isSmallDevice() ? 14 : 16;
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("" + m_AppUpdateCount, iconSpace, iconSize / 2 + 6.0f, textPaint);

        return tempBitMap;
    }
    
    /**
     * Closes whichever popups exist; either one clears the shared open flag.
     */
    private void closePopWindow()
    {
		if(m_ViewTypeMenu!=null)
		{		
			m_ViewTypeMenu.dismiss();
			m_IsShowPopWindow=false;
		}	

		if ( m_UpdateMenu != null)
		{
			m_UpdateMenu.dismiss();
			m_IsShowPopWindow=false;
		}
    }

    ViewSwitcher m_rootLayout;
   
    
    public ImageView getUpdateImageButton() {
    	return m_updateImageButton;
    }
    
    public ImageView getListImageButton() {
    	return m_listImageView;
    }
    
    public Button getViewTypeButton() {
    	return m_viewTypeButton;
    }
    
    public TextView getMenuItemViewall(){
    	return m_ViewAll;
    }
    
    public TextView getMenuItemViewApps(){
    	return m_ViewApps;
    }
    
     public TextView getMenuItemViewDocs(){
    	return m_ViewDocs;
    }
    
    public TextView getMenuItemViewLinks(){
    	return m_ViewLinks;
    }
    
    
    public TextView getMenuItemViewDevices(){
    	return m_ViewDevices;
    }
    
    TextView m_ViewAll;
    TextView m_ViewApps;
    TextView m_ViewDocs;			
    TextView m_ViewLinks;
    TextView m_ViewDevices;


	/**
	 * Must run before registration, since the handler passes SENDER_ID to the register call.
	 */
	public void setSender_ID(){
		SENDER_ID = "c2dm-sender@mail.example";
	}
	public void startC2DMRegisterTask(){
		setSender_ID();
		// First registration after 10 s, then every 1,800,000 ms (30 minutes). The same TimerTask
		// can be scheduled only once, so a second call throws IllegalStateException.
		timer.schedule(task, 10000, 1800000);		
	}

    /**
     * Hosts UpdateFragment full-screen. The static handler rebuilds its grid through the static
     * updates reference.
     */
    public static class UpdateActivity extends FragmentActivity{
    	static final int REFRESH_GRID = 1;
    	/**
    	 * Static so the static handler can reach the live fragment; onCreate always reassigns it.
    	 */
    	static UpdateFragment updates;
    	static Handler handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			switch(msg.what){
    			case REFRESH_GRID:
    				// Rebuilds the update grid on the main thread.
    				updates.CreatedUpdateApplicationGrid();    				
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};
    	
    	@Override
        protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
        	final DeviceTypeManager devicemanage = DeviceTypeManager.getInstance();
    		boolean isSmallDevice = devicemanage.isSmallDevice();
    		if(isSmallDevice){
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    		
    		// On first creation the fragment is added with the intent extras as arguments. After
    		// recreation the system has already restored it, so the existing one is looked up
    		// instead of adding a duplicate.
    		if (savedInstanceState == null) {
    			updates = new UpdateFragment();
    			updates.setArguments(getIntent().getExtras());
    			getSupportFragmentManager().beginTransaction().add(android.R.id.content, updates).commit();
    		} else {
    			updates = (UpdateFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    		}
    		
        }
    }    

}
