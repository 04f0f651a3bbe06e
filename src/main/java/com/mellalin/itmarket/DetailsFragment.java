/*
 * Shows the selected package's apps, documents, links and managed devices as grids of tappable
 * items, and carries out the action a tapped item asks for. refreshView empties the shared
 * marketplace layout, then builds one section or all of them. What it builds depends on whether
 * the device is small and on the shared ViewFilter value, and the items come from LDPackageManager
 * and MyDevicesManager. A tap goes through appMarketListener to a detail dialog, whose action
 * button posts a Message to appLicationmsgHandler; that handler checks ComplianceManager and then
 * launches, installs, shows in an in-app web view, streams or opens the item. Device dialogs send
 * wipe, lock and unlock commands through SendingMessageTask and reload the device list when a
 * command succeeds. onCreateView must run before any refresh, because it sets ldpm and
 * m_marketplaceLayout.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static fields m_marketplaceLayout, m_marketplace and filter are shared by every instance, so
 * the most recently created view wins, and the static helpers RemoveAllView and setViewFilter act
 * on that one. The three Handlers are created during field initialisation, so they deliver on the
 * thread that constructs the fragment.
 */
public class DetailsFragment extends Fragment
{

	/**
	 * Message codes for mHandler: SUCCEED is posted when the server returned a ticket, FAILED when
	 * handleContent threw.
	 */
	private static final int	SUCCEED			= 0;
	private static final int	FAILED			= 1;
	static final String			tag				= "DetailsFragment";
	public LinearLayout			m_marketplaceLayoutLink;

	/**
	 * Fetched in onCreateView and null before it; refreshView dereferences it, which is safe from
	 * onResume because onResume runs after the view exists.
	 */
	LDPackageManager			ldpm			= null;
	/**
	 * Parent of every grid section. Each refresh empties and refills it, and it is static so that
	 * RemoveAllView can clear it without an instance.
	 */
	static LinearLayout			m_marketplaceLayout;
	public LinearLayout			m_marketplaceLayoutApp;
	public LinearLayout			m_marketplaceLayoutDoc;
	public LinearLayout			m_marketplaceLayoutDevice;
	/**
	 * Replaced by a new LinearLayout every time a phone grid is built, so the container found in
	 * the inflated layout is only kept until the first refresh.
	 */
	private LinearLayout		m_phoneplaceLayout;
	/**
	 * Selects which entry of the package's content lists is shown; set by refreshView(int) and
	 * passed to every GetCurrent*Contents call.
	 */
	int							m_index;
	LinearLayout				m_linearLayoutCategoryContent;
	static ScrollView			m_marketplace;
	/**
	 * The last grid built for each section, replaced on every rebuild; recommendedPhone is shared
	 * by all four phone sections.
	 */
	ApplicationGrid				recommendedApps;
	ApplicationGrid				recommendedDocs;
	ApplicationGrid				recommendedLinks;
	ApplicationGrid				recommendedDevices;
	ApplicationGrid				recommendedPhone;
	DocsManager					docManager;

	/**
	 * Current section choice: 1 apps, 2 documents, 3 links, 4 devices; ViewFilter.ALL makes
	 * tablets show every section. Fetched again in each onStart.
	 */
	static ViewFilter			filter;

	/**
	 * Up to five web views are cached by URL, so revisiting an internal link reuses its view.
	 * latestURL holds the same URLs, oldest first, to choose which one to evict.
	 */
	private LdWebView			webview			= null;
	private List<String>		latestURL		= new ArrayList<String>();
	private HashMap<String, LdWebView>	ldWebViewHashMap	= new HashMap<String, LdWebView>();

	/**
	 * Lets refreshView(int) hand the rebuild to this handler's looper instead of running it inside
	 * the caller; m_index is set before the message is posted, so the rebuild uses the new index.
	 */
	private Handler					handler				= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																refreshView();
															}
														};

	/**
	 * Gets results from the background thread of HandleContentAsyncTask and shows the matching
	 * toast on the handler's thread. Unknown codes show nothing.
	 */
	private Handler					mHandler			= new Handler() {
															@Override
															public void handleMessage(Message msg)
															{
																Toast toast = null;
																switch (msg.what)
																{
																	case SUCCEED:
																		toast = Toast.makeText(getActivity(), R.string.handlecontent_toast_ok, Toast.LENGTH_LONG);
																		break;
																	case FAILED:
																		toast = Toast.makeText(getActivity(), R.string.handlecontent_toast_failed, Toast.LENGTH_LONG);
																		break;
																	default:
																		break;
																}

																if (toast != null)
																{
																	toast.setGravity(Gravity.CENTER,
																			0, 0);
																	toast.show();
																}
															}
														};

	/**
	 * Central dispatcher for item actions: msg.what is one of Application's ACTION_TYPE constants
	 * and msg.obj must be the Application. The detail dialogs post to it, it is passed to every
	 * grid, and getMsgHandler exposes it.
	 */
	private Handler					appLicationmsgHandler						= new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Each content kind is gated by its own compliance flag. When the flag is set,
				// only the restriction box appears: nothing is logged and nothing is opened.
				ComplianceManager complianceManager = ComplianceManager.getInstance();
				Application application = (Application) msg.obj;
				// Resets the item's label colour on every action, before any branch runs, so a
				// blocked action resets it too.
				application.getTextView().setTextColor(Color.WHITE);
				switch (msg.what) {
				// For Apps
				case Application.ACTION_TYPE_LAUNCH_APP:
					if (complianceManager.disableApps)
						showMessageBox(application);
					else {
						// Each allowed action logs an analytics event named after its action type
						// before it runs.
						FlurryAgent.logEvent("ACTION_TYPE_LAUNCH_APP");
						launchApp(application);
					}
					break;
				case Application.ACTION_TYPE_RETRIVE_APP:
					if (complianceManager.disableApps)
						showMessageBox(application);
					else {
						FlurryAgent.logEvent("ACTION_TYPE_RETRIVE_APP");
						retriveApp(application, false);
					}
					break;
				case Application.ACTION_TYPE_VIEW_INTERNAL_LINK:
					if (complianceManager.disableLinks)
						showMessageBox(application);
					else {
						FlurryAgent.logEvent("ACTION_TYPE_VIEW_INTERNAL_LINK");
						viewInternalLinke(application);
					}
					break;
				// For Links
				case Application.ACTION_TYPE_VIEW_ENTERNAL_LINK:
					if (complianceManager.disableLinks)
						showMessageBox(application);
					else {
						FlurryAgent.logEvent("ACTION_TYPE_VIEW_ENTERNAL_LINK");
						viewExternalLink(application);
					}
					break;
				case Application.ACTION_TYPE_VIEW_OTHER_MIMETYPE:
					if (complianceManager.disableDocs)
						showMessageBox(application);
					else {
						FlurryAgent.logEvent("ACTION_TYPE_VIEW_OTHER_MIMETYPE");
						// For Docs
						viewDocuments(application);
					}
					break;
				// Updates skip the compliance check. They always call retriveApp with needupdate
				// true, which also stores a bumped version number.
				case Application.ACTION_TYPE_UPDATE: {
					FlurryAgent.logEvent("ACTION_TYPE_UPDATE");
					retriveApp(application, true);
				}
					break;
				case Application.ACTION_TYPE_MEDIA:
					if (complianceManager.disableDocs)
						showMessageBox(application);
					else {
						FlurryAgent.logEvent("ACTION_TYPE_MEDIA");
						streamContent(application);
					}
					break;
				// Show the device on a map
				case Application.ACTION_TYPE_DEVICE:
				{
					// Passes the device item as a Serializable extra under
					// DeviceMapView.MY_DEVICE; no compliance flag applies to this action.
					Intent intent = new Intent(getActivity(), DeviceMapView.class);
					Bundle bData = new Bundle();
					bData.putSerializable(DeviceMapView.MY_DEVICE, application.deviceItem);
					intent.putExtras(bData);
					startActivity(intent);
				}
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Click handler for grid cells. The view must be a CompositeButton whose reference is an
		 * Application; items with a deviceItem get the device dialog, all others the content
		 * dialog. Null views and cells without a reference are ignored.
		 */
		OnClickListener appMarketListener = new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					final Application application = (Application) ((CompositeButton) v).getReference();
					if (application != null)
					{
						// Only cells backed by content get their label reset to white when tapped.
						if (application.content != null) {
							((CompositeButton) v)._btnView.setTextColor(Color.WHITE);
						}
						if (application.deviceItem != null)
						{
							createDeviceDialog(application);
						}
						else
						{
							createDialog(application);
						}
					}
				}
			}
		};

	private void setupPackageInfo(int index)
	{
		m_index = index;
	}

	private Button	apps;

	private Button	docs;

	private Button	links;

	private Button	devices;

	/**
	 * Calls the Activity-taking DeviceTypeManager.getInstance before refreshView and the dialogs
	 * use the no-argument form.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		DeviceTypeManager.getInstance(getActivity());
		filter = ViewFilter.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		ldpm = LDPackageManager.getInstance();
		// Only the phone layout has the four segmented filter buttons. On tablets apps, docs,
		// links and devices stay null, so enableDeviceBtn, resetBtnStates and the phone filter
		// code may only run on small devices.
		if (DeviceTypeManager.getInstance(getActivity()).isSmallDevice())
		{
			view = inflater.inflate(R.layout.detail_fragment_phone, null);

			m_phoneplaceLayout = (LinearLayout) view.findViewById(R.id.phoneplacelayout);
			apps = (Button) view.findViewById(R.id.apps);
			apps.setOnClickListener(m_buttonListener);
			docs = (Button) view.findViewById(R.id.docs);
			docs.setOnClickListener(m_buttonListener);
			links = (Button) view.findViewById(R.id.links);
			links.setOnClickListener(m_buttonListener);
			devices = (Button) view.findViewById(R.id.devices);
			devices.setOnClickListener(m_buttonListener);
		}
		else
		{
			view = inflater.inflate(R.layout.detail_fragment_pad, null);
		}
		m_marketplaceLayout = (LinearLayout) view.findViewById(R.id.marketplaceLayout);
		m_marketplaceLayoutApp = (LinearLayout) view.findViewById(R.id.marketplaceLayoutApp);
		m_marketplaceLayoutDoc = (LinearLayout) view.findViewById(R.id.marketplaceLayoutDoc);
		m_marketplaceLayoutLink = (LinearLayout) view.findViewById(R.id.marketplaceLayoutLink);
		m_marketplaceLayoutDevice = (LinearLayout) view.findViewById(R.id.marketplaceLayoutDevice);
		docManager = new DocsManager(getActivity());
		// Taking focus and returning true for KEYCODE_BACK consumes both Back down and up events
		// while this view has focus, so Back is not passed on from here.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event ) {
		        return ( keyCode == KeyEvent.KEYCODE_BACK );
		    }
		} );
		
		return view;
	}

	/**
	 * Static, so other code can empty the shared layout without an instance; it does nothing
	 * before any view has been created.
	 */
	public static void RemoveAllView()
	{
		if (m_marketplaceLayout != null)
		{
			m_marketplaceLayout.removeAllViews();
		}
	}

	public LinearLayout getMarketplaceLayout()
	{
		return m_marketplaceLayout;
	}

	public ApplicationGrid GetRecommendedApps()
	{
		return recommendedApps;
	}

	public ApplicationGrid GetRecommendedDocs()
	{
		return recommendedDocs;
	}

	public ApplicationGrid GetRecommendedLinks()
	{
		return recommendedLinks;
	}

	public ApplicationGrid GetRecommendedDevices()
	{
		return recommendedDevices;
	}

	public ApplicationGrid GetRecommendedPhone()
	{
		return recommendedPhone;
	}

	/**
	 * GONE rather than INVISIBLE lets the remaining buttons close the gap. Valid only with the
	 * phone layout, where devices is set.
	 */
	public void enableDeviceBtn(boolean enable)
	{
		int visibility = enable ? View.VISIBLE : View.GONE;
		devices.setVisibility(visibility);
	}

	/**
	 * Empties every section container that exists, leaving m_marketplaceLayout itself as it is;
	 * null containers are skipped.
	 */
	public void Clear()
	{
		if (m_marketplaceLayoutApp != null)
		{
			m_marketplaceLayoutApp.removeAllViews();
		}
		if (m_marketplaceLayoutDoc != null)
		{
			m_marketplaceLayoutDoc.removeAllViews();
		}
		if (m_marketplaceLayoutLink != null)
		{
			m_marketplaceLayoutLink.removeAllViews();
		}
		if (m_phoneplaceLayout != null)
		{
			m_phoneplaceLayout.removeAllViews();
		}
		if (m_marketplaceLayoutDevice != null)
		{
			m_marketplaceLayoutDevice.removeAllViews();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds every time the fragment returns to the foreground, so sections reflect any
		// change in package or device data made while it was hidden.
		refreshView();
	}

	/**
	 * Posts the rebuild instead of running it, so it happens later on the handler's thread with
	 * the index just stored.
	 */
	public void refreshView(int index)
	{
		setupPackageInfo(index);
		handler.sendMessage(handler.obtainMessage());
	}

	/**
	 * Does nothing until a view exists. It draws only when there is a package or a device list;
	 * with neither, the layout is just left empty. After drawing, it asks DocsManager to fetch the
	 * current index's documents without opening them.
	 */
	public void refreshView()
	{
		if (m_marketplaceLayout != null)
		{
			m_marketplaceLayout.removeAllViews();
			Package pack = ldpm.GetPackage();
			if (pack != null || MyDevicesManager.getInstance().getMyDevices() != null)
			{
				if (DeviceTypeManager.getInstance().isSmallDevice())
				{
					refreshPhoneView();
				}
				else
				{
					refreshPadView();
				}
				docManager.downloadFileWithoutOpen(ldpm.GetCurrentDocContents(m_index));
			}
		}
	}

	private void refreshPadView()
	{
		chooseViewFilterPadVersion();
	}

	private void refreshPhoneView()
	{
		// Every button gets its unselected background first, so that only the button chosen next
		// is drawn as selected.
		resetBtnStates();
		chooseViewFilterPhoneVersion();
	}

	/**
	 * Sections stack top to bottom as apps, documents, links, devices; each is appended only when
	 * it holds at least one item.
	 */
	private void refreshPadViewAll()
	{
		CreatedAppsApplicationGrid();
		CreatedDocsApplicationGrid();
		CreatedLinksApplicationGrid();
		CreatedDevicesApplicationGrid();
		m_marketplaceLayout.invalidate();
	}

	/**
	 * Starts the target's launcher activity by explicit component. NEW_TASK is needed to start it
	 * as its own task, and RESET_TASK_IF_NEEDED brings an existing task of that app to the front
	 * as the home screen would.
	 */
	private void launchApp(Application application)
	{
		Intent launcher = new Intent();
		launcher.setAction(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		launcher.setComponent(application.getCompName());
		getActivity().startActivity(launcher);
	}

	/**
	 * A blocking network call, used only from HandleContentAsyncTask's background thread. It sends
	 * the stored user name, password and server, the device's ANDROID_ID and the content id, and
	 * returns the server's ticket.
	 */
	private String handleContent(Application application) throws Exception
	{
		String conentid = String.valueOf(application.content.ID);

		String udid = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		String username = LDSettings.GetUserName(getActivity());
		String password = LDSettings.GetPassword(getActivity());
		String serverURL = LDSettings.GetServer(getActivity());

		itmarketClient client = itmarketClient.createClient(serverURL);
		String ticket = client.handleContent(username, password, udid, conentid);

		return ticket;
	}

	/**
	 * Runs handleContent off the main thread. The outcome reaches the user only through mHandler's
	 * toast, and onPostExecute only closes the progress dialog.
	 */
	class HandleContentAsyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog	dlg;
		private Activity		activity;
		private Application		app;

		public HandleContentAsyncTask(Activity activity, Application app,
				ProgressDialog dlg) {
			this.activity = activity;
			this.app = app;
			this.dlg = dlg;
		}

		@Override
		protected void onPostExecute(String result) {
			// Skips the dismiss when the activity is finishing, so the window of a closing
			// activity is left alone.
			if (dlg != null && !activity.isFinishing())
				dlg.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			String ticket = null;
			try {
				ticket = handleContent(app);

				// A null ticket without an exception posts no message at all, so the user sees no
				// toast.
				if (ticket != null) {
					mHandler.sendMessage(mHandler.obtainMessage(SUCCEED));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(FAILED));
			}

			return ticket;

		}
	}

	public void HandleContentAsync(Activity activity, Application application, ProgressDialog dlg)
	{
		new HandleContentAsyncTask(activity, application, dlg).execute();
	}

	/**
	 * In SaaS mode the server is asked to handle the content under a progress dialog. Otherwise
	 * the install URL is opened with ACTION_VIEW, and a missing handler or any other failure shows
	 * an alert instead of propagating.
	 */
	private void retriveApp(Application application, boolean needupdate)
	{
		ProgressDialog progressDialog = null;
		if (LDSettings.IsSaasMode(getActivity()))
		{
			progressDialog = ProgressDialog.show(getActivity(),
					getResources().getString(R.string.Send),
					getResources().getString(R.string.HandleContent));
			HandleContentAsync(getActivity(), application, progressDialog);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(application.getInstallUrl());
			if (uri != null)
			{
				intent.setData(uri);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException notfoundex)
				{
					ShowAlert(R.string.app_is_invalid_title, R.string.app_is_invalid);
				}
				catch (Exception ex)
				{
					ShowAlert(R.string.app_is_invalid_title, R.string.app_is_invalid_unknown_errors);
				}
			}
		}
		// Save app version.
		if (needupdate)
		{
			// Takes 13 characters of the version: positions 6 to 18 when the string has at least
			// 19 characters, otherwise the first 13. For example, "abcdef1234567890123" gives
			// "1234567890123", which is stored as 1234567890124. The slice must be digits, and the
			// string must be at least 13 characters long.
			String oldVersion = "";

			if (application.getVersion().length() >= 19)
			{
				oldVersion = application.getVersion().substring(6, 19);
			}
			else
			{
				oldVersion = application.getVersion().substring(0, 13);
			}

			if (oldVersion != null)
			{
				long version = Long.parseLong(oldVersion) + 1;

				try
				{
					LDSettings.SaveAppVersion(application.getName(), String.valueOf(version));
				}
				catch (LDFilePropertiesException e)
				{
					e.printStackTrace();
					Log.v(tag, "Save application version failed " + application.getName());
				}

				// Update update label.
				ItMobileMain activity = (ItMobileMain) getActivity();
				activity.updateUpdateAppBtn();

				// In SaaS mode the update screen is also told to refresh its grid.
				if (LDSettings.IsSaasMode(getActivity()))
				{
					ItMobileMain.UpdateActivity.handler.sendMessage(handler.obtainMessage(ItMobileMain.UpdateActivity.REFRESH_GRID));
				}
			}
		}
	}

	/**
	 * Shows a one-button alert: rid1 is the title resource and rid2 the message resource.
	 */
	void ShowAlert(int rid1, int rid2)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(rid2)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(rid1);
		builder.setPositiveButton(getActivity().getString(R.string.Detail_GET_DOCUMENT_ERROR_OK_BTN),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Commits a transaction that holds only a back-stack entry, so the next Back press pops that
	 * entry instead of leaving the screen.
	 */
	void addFragmentToStack()
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);

		ft.commit();
	}

	/**
	 * Keeps latestURL in least-recently-used-first order, capped at five, matching
	 * case-insensitively. For example, [a,b,c] with b becomes [a,c,b], and a full [a,b,c,d,e] with
	 * f becomes [b,c,d,e,f]. It does not touch ldWebViewHashMap.
	 */
	private void resortLatestUrl(String URL)
	{
		boolean contain = false;
		int		i=0;
	
		for ( ; i < latestURL.size(); i++)
		{
			String urlString = latestURL.get(i);
			if (urlString.equalsIgnoreCase(URL))
			{
			    contain = true;
			    break;
			}
		}
		
		if (contain)
		{
			latestURL.remove(i);
			latestURL.add(URL);
		}
		else	
		{
			if (latestURL.size() >= 5)
				latestURL.remove(0);
			latestURL.add(URL);
		}
	}
	
	/**
	 * A WebView that maps Back and horizontal swipes to navigation. A short Back or a right fling
	 * steps back in history, or closes the view when there is no history; a long Back or a left
	 * fling closes it at once.
	 */
	public class  LdWebView extends WebView implements GestureDetector.OnGestureListener
	{
		private GestureDetector gestureDet = null;
		/**
		 * Compared with the fling velocity the GestureDetector reports, which is in pixels per
		 * second along X.
		 */
		static final float minFlingVelocity = 700;
		public LdWebView(Context context)
		{
			super(context);
			gestureDet = new GestureDetector(this);
		}
		
		public void handleBack()
		{
			if (this.canGoBack())
				this.goBack();
			else
			{
				handleLongBack();
			}
		}
		
		/**
		 * Detaches this view from the activity's content frame, where viewInternalLinke added it.
		 * The WebView is destroyed only when more than five are cached; otherwise it stays in
		 * ldWebViewHashMap to be reused.
		 */
		public void handleLongBack()
		{
			ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
			for(int i = 0; i < viewGroup.getChildCount(); ++i)
			{
				if (viewGroup.getChildAt(i) == this)
				  viewGroup.removeViewAt(i);
			}
			this.removeAllViews();
			if (ldWebViewHashMap.size() > 5)
				this.destroy();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Tracking the first Back down lets the framework send onKeyLongPress when the key is
			// held. Returning true consumes the press.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (event.getRepeatCount() == 0)
					event.startTracking();
			}
			else
				return super.onKeyDown(keyCode, event);
			
			  return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			// A cancelled up event does nothing; otherwise releasing Back takes one step back.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& !event.isCanceled())
			{
				handleBack();
				return true;
			}
			
			return super.onKeyUp(keyCode, event);
		}
		
		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				handleLongBack();
			}
			else
				return super.onKeyLongPress(keyCode, event);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Feeds every touch to the detector for fling detection, then lets the WebView scroll
			// and zoom as usual. The detector's return value is ignored.
			gestureDet.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only horizontal speed counts. For example, +900 goes back, -900 closes, and +300
			// does nothing.
			if (velocityX > minFlingVelocity) {
				handleBack();
			} else if (velocityX < -minFlingVelocity) {
				handleLongBack();
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
	}
	/**
	 * A cached URL reuses its view, moves to the recent end of latestURL and reloads. A new URL
	 * gets a freshly configured view: JavaScript on, zoom, wide viewport, no cache, and an
	 * Authorization header. When five views are cached, the oldest URL is dropped from both
	 * structures and its view destroyed; for example, with a to e cached, opening f destroys a.
	 */
	private void viewInternalLinke(Application application)
	{
			if (ldWebViewHashMap.containsKey(application.getInstallUrl()))
			{
				// just reload it.
				resortLatestUrl(application.getInstallUrl());
				webview = ldWebViewHashMap.get(application.getInstallUrl());
				webview.reload();
			}
			else
			{ 
				webview = new LdWebView(getActivity());
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			
			webview.setWebViewClient(new LdWebViewClient());
			
			//--------------set auth header
			String userName = ItMobileSettings.GetUserName(getActivity());
			String password = ItMobileSettings.GetPassword(getActivity());
			String authString = userName + ":" + password;
			// Basic authentication encodes "user:password" as Base64; NO_WRAP keeps a line break
			// out of the header value. getBytes uses the platform's default charset.
			String authStringEncoded = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
			String headStr = "Basic " + authStringEncoded;
			
			Map<String, String> headMap = new HashMap<String, String>();
			headMap.put("Authorization", headStr);
			String url = application.getInstallUrl();
			webview.loadUrl(url, headMap);
			if (ldWebViewHashMap.size() < 5)
			{
				resortLatestUrl(url);
				ldWebViewHashMap.put(url, webview);
			}
			else
			{
				String oldURL = latestURL.get(0);
				latestURL.remove(0);
				latestURL.add(url);
				ldWebViewHashMap.get(oldURL).destroy();
				ldWebViewHashMap.remove(oldURL);
				ldWebViewHashMap.put(url, webview);
			}
		}
			// Every call adds the view again at full size on top of the activity content;
			// handleLongBack takes it off by checking every child.
			getActivity().addContentView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			webview.setClickable(true);
		    webview.setFocusableInTouchMode(true);
			webview.setLongClickable(true);
			webview.requestFocus();
	}

	/**
	 * Hands the link to another app. A missing handler shows the invalid-link alert, and other
	 * exceptions propagate.
	 */
	private void viewExternalLink(Application application)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(application.getInstallUrl());
			if (uri != null)
			{
				intent.setData(uri);
				startActivity(intent);
			}
		}
		catch (ActivityNotFoundException notfoundex)
		{
			Log.v(tag, "View ExternalLink error" + notfoundex.getMessage());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.link_is_invalid)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.link_is_invalid_title);
			builder.setPositiveButton(getActivity().getString(R.string.Detail_GET_DOCUMENT_ERROR_OK_BTN),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void streamContent(Application application)
	{
		String filePath = application.getInstallUrl();
		// Decodes the install URL and encodes it again with Utilities.encodeUrl, then picks the
		// MIME type from its extension. An unknown extension gives a null type, so the Intent
		// carries data only.
		Uri data = Uri.parse(Utilities.encodeUrl(java.net.URLDecoder.decode(filePath)));
		String ext = Utilities.getExtension(data.toString());
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(ext);
		
		Intent newIntent = new Intent();
		newIntent.setAction(Intent.ACTION_VIEW);
		newIntent.setDataAndType(data, type);
		this.startActivity(newIntent);
	}

	private void viewDocuments(Application application)
	{
		docManager.viewDoc(application.content);
	}

	private void showMessageBox(Application application)
	{
		// Built on the item's own context instead of getActivity().
		android.app.AlertDialog.Builder compliance = new AlertDialog.Builder(application.context);
		compliance.setTitle(R.string.Compliance_title);
		compliance.setMessage(R.string.RestrictInformation);
		compliance.setPositiveButton(R.string.OKButton, null);
		compliance.show();
	}

	/**
	 * Phone sections all follow one pattern: a new container, a grid filled from the matching
	 * list, and the container appended unless the grid ended up with no items. An
	 * IllegalStateException whose message has "not attached to Activity" is swallowed, so a
	 * refresh that races a detach leaves the section empty; any other is rethrown.
	 */
	private void createPhoneAppsApplicationGrid()
	{

		m_phoneplaceLayout = new LinearLayout(m_marketplaceLayout.getContext());
		m_phoneplaceLayout.setId(R.id.phoneplacelayout);
		m_phoneplaceLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{

				try
				{
					recommendedPhone = new ApplicationGrid(m_phoneplaceLayout, null);
					recommendedPhone.setOnClickListener(appMarketListener);

					List<Content> apps = ldpm.GetCurrentAppContents(m_index);
					recommendedPhone.AddApplication(apps, context, appLicationmsgHandler);

				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
					{
						throw state;
					}
				}
			}
		}
		// When no grid was built, recommendedPhone is still the previous grid or null; null leads
		// to the empty container being appended.
		if (recommendedPhone != null
				&& recommendedPhone.numberOfApplications() < 1)
		{
			m_phoneplaceLayout.removeAllViews();
		}
		else
		{
			m_marketplaceLayout.addView(m_phoneplaceLayout);
		}
	}

	/**
	 * Same as the apps version but for documents. This container keeps its default layout params.
	 */
	private void createPhoneDocsApplicationGrid()
	{

		m_phoneplaceLayout = new LinearLayout(m_marketplaceLayout.getContext());
		m_phoneplaceLayout.setId(R.id.phoneplacelayout);
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{

				try
				{
					recommendedPhone = new ApplicationGrid(m_phoneplaceLayout, null);
					recommendedPhone.setOnClickListener(appMarketListener);
					List<Content> docs = ldpm.GetCurrentDocContents(m_index);
					recommendedPhone.AddApplication(docs, context, appLicationmsgHandler);
				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
					{
						throw state;
					}
				}
			}
		}
		if (recommendedPhone != null
				&& recommendedPhone.numberOfApplications() < 1)
		{
			m_phoneplaceLayout.removeAllViews();
		}
		else
		{
			m_marketplaceLayout.addView(m_phoneplaceLayout);
		}
	}

	/**
	 * Same as the apps version but for link contents.
	 */
	private void createPhoneLinksApplicationGrid()
	{

		m_phoneplaceLayout = new LinearLayout(m_marketplaceLayout.getContext());
		m_phoneplaceLayout.setId(R.id.phoneplacelayout);
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{

				try
				{
					recommendedPhone = new ApplicationGrid(m_phoneplaceLayout, null);
					recommendedPhone.setOnClickListener(appMarketListener);
					List<Content> apps = ldpm.GetCurrentLinkContents(m_index);
					recommendedPhone.AddApplication(apps, context, appLicationmsgHandler);

				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
					{
						throw state;
					}
				}
			}
		}
		if (recommendedPhone != null
				&& recommendedPhone.numberOfApplications() < 1)
		{
			m_phoneplaceLayout.removeAllViews();
		}
		else
		{
			m_marketplaceLayout.addView(m_phoneplaceLayout);
		}
	}

	/**
	 * The device list comes from MyDevicesManager, yet the grid is still built only when a package
	 * exists.
	 */
	private void createPhoneDevicesApplicationGrid()
	{

		m_phoneplaceLayout = new LinearLayout(m_marketplaceLayout.getContext());
		m_phoneplaceLayout.setId(R.id.phoneplacelayout);
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{

				try
				{

					recommendedPhone = new ApplicationGrid(m_phoneplaceLayout, null);
					recommendedPhone.setOnClickListener(appMarketListener);
					List<MyDeviceItem> devicesList = MyDevicesManager.getInstance().getMyDevices();
					recommendedPhone.AddDeviceApplication(context, appLicationmsgHandler, devicesList);

				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
					{
						throw state;
					}
				}
			}
		}
		if (recommendedPhone != null
				&& recommendedPhone.numberOfApplications() < 1)
		{
			m_phoneplaceLayout.removeAllViews();
		}
		else
		{
			m_marketplaceLayout.addView(m_phoneplaceLayout);
		}
	}

	/**
	 * Tablet apps section with a title. After filling, blanks pad the last row; the container is
	 * appended only when the grid has at least one item, otherwise its views are cleared.
	 */
	public void CreatedAppsApplicationGrid()
	{
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			m_marketplaceLayoutApp = new LinearLayout(m_marketplaceLayout.getContext());
			m_marketplaceLayoutApp.setId(R.id.marketplaceLayoutApp);
			m_marketplaceLayoutApp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{
				try
				{
					recommendedApps = new ApplicationGrid(m_marketplaceLayoutApp, getResources().getString(R.string.DetailsType_Apps));
					recommendedApps.setOnClickListener(appMarketListener);
					List<Content> apps = ldpm.GetCurrentAppContents(m_index);
					recommendedApps.AddApplication(apps, context, appLicationmsgHandler);
					tryCreateBlankApplicationGrid(recommendedApps, apps.size());
				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
						throw state;
				}
			}
			if ((recommendedApps != null)
				&& (recommendedApps.numberOfApplications() < 1))
			{
				m_marketplaceLayoutApp.removeAllViews();
			}
			else
			{
				m_marketplaceLayout.addView(m_marketplaceLayoutApp);
			}
		}
	}

	/**
	 * Tablet documents section; it uses the same list that refreshView asks DocsManager to
	 * prefetch.
	 */
	public void CreatedDocsApplicationGrid()
	{
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			m_marketplaceLayoutDoc = new LinearLayout(m_marketplaceLayout.getContext());
			m_marketplaceLayoutDoc.setId(R.id.marketplaceLayoutDoc);
			m_marketplaceLayoutDoc.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{
				try
				{
					recommendedDocs = new ApplicationGrid(m_marketplaceLayoutDoc, getResources().getString(R.string.DetailsType_Docs));
					recommendedDocs.setOnClickListener(appMarketListener);
					List<Content> docs = ldpm.GetCurrentDocContents(m_index);
					recommendedDocs.AddApplication(docs, context, appLicationmsgHandler);
					tryCreateBlankApplicationGrid(recommendedDocs, docs.size());
				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
						throw state;
				}
			}
			if ((recommendedDocs != null)
				&& (recommendedDocs.numberOfApplications() < 1))
			{
				m_marketplaceLayoutDoc.removeAllViews();
			}
			else
			{
				m_marketplaceLayout.addView(m_marketplaceLayoutDoc);
			}
		}
	}

	/**
	 * Tablet links section, built in the same way from the current link contents.
	 */
	public void CreatedLinksApplicationGrid()
	{
		if (ldpm.GetPackage() != null && m_marketplaceLayout != null)
		{
			m_marketplaceLayoutLink = new LinearLayout(m_marketplaceLayout.getContext());
			m_marketplaceLayoutLink.setId(R.id.marketplaceLayoutLink);
			m_marketplaceLayoutLink.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{
				try
				{
					recommendedLinks = new ApplicationGrid(m_marketplaceLayoutLink, getResources().getString(R.string.ViewType_Links));
					recommendedLinks.setOnClickListener(appMarketListener);
					List<Content> apps = ldpm.GetCurrentLinkContents(m_index);
					recommendedLinks.AddApplication(apps, context, appLicationmsgHandler);
					tryCreateBlankApplicationGrid(recommendedLinks, apps.size());
				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
						throw state;
				}
			}

			if ((recommendedLinks != null)
					&& (recommendedLinks.numberOfApplications() < 1))
			{
				m_marketplaceLayoutLink.removeAllViews();
			}
			else
			{
				m_marketplaceLayout.addView(m_marketplaceLayoutLink);
			}
		}
	}

	/**
	 * Unlike the other tablet sections, this one depends only on a non-null device list, not on a
	 * package.
	 */
	public void CreatedDevicesApplicationGrid()
	{
		List<MyDeviceItem> devicesList = MyDevicesManager.getInstance().getMyDevices();
		if (devicesList != null && m_marketplaceLayout != null)
		{
			m_marketplaceLayoutDevice = new LinearLayout(m_marketplaceLayout.getContext());
			m_marketplaceLayoutDevice.setId(R.id.marketplaceLayoutDevice);
			m_marketplaceLayoutDevice.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			Context context = m_marketplaceLayout.getContext();
			if (context != null)
			{
				try
				{
					recommendedDevices = new ApplicationGrid(m_marketplaceLayoutDevice, getResources().getString(R.string.ViewType_Devices));
					recommendedDevices.setOnClickListener(appMarketListener);
					Log.i("TAG", " devicesList=" + devicesList);

					recommendedDevices.AddDeviceApplication(context, appLicationmsgHandler, devicesList);
					tryCreateBlankApplicationGrid(recommendedDevices, devicesList.size());
				}
				catch (IllegalStateException state)
				{
					if (!state.getMessage().contains("not attached to Activity"))
						throw state;
				}
			}

			if ((recommendedDevices != null)
					&& (recommendedDevices.numberOfApplications() < 1))
			{
				m_marketplaceLayoutDevice.removeAllViews();
			}
			else
			{
				m_marketplaceLayout.addView(m_marketplaceLayoutDevice);
			}
		}
	}

	/**
	 * Pads the grid with blank placeholders until the item count is a multiple of
	 * ApplicationGrid.getMaxColums(). For example, with 4 columns, 6 items gain two blanks (6 to 7
	 * to 8), while 0 or 8 gain none. The column count must be positive, otherwise the modulo
	 * throws.
	 */
	private void tryCreateBlankApplicationGrid(ApplicationGrid ag, int apps)
	{
		int index = apps;
		while (index % ApplicationGrid.getMaxColums() != 0)
		{
			index++;
			ag.AddApplication(new Application(getActivity()), true);
		}
	}

	/**
	 * These methods have the same shape as GestureDetector.OnGestureListener, but the class does
	 * not implement it, so only an explicit caller reaches them.
	 */
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Uses swipe distance, not speed. For example, a start X of 400 and an end X of 250 is a
		// 150 px leftward swipe, which hides the NavigationFragment in R.id.titles; a rightward
		// swipe of more than 120 px shows it. Shorter swipes return false.
		if (e1.getX() - e2.getX() > 120)
		{
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();

			NavigationFragment tf = (NavigationFragment) this.getFragmentManager().findFragmentById(R.id.titles);
			if (tf != null)
			{
				ft.hide(tf);
				tf.Hide();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}

			return true;
		}
		else if (e1.getX() - e2.getX() < -120)
		{
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();

			NavigationFragment tf = (NavigationFragment) this.getFragmentManager().findFragmentById(R.id.titles);
			if (tf != null)
			{
				ft.show(tf);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
				tf.Show();
			}

			return true;
		}
		return false;

	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	private void chooseViewFilterPhoneVersion()
	{
		// if filter is mydevices, but mydevices not enable, fall back to apps
		if (filter.getFilter() == 4 &&
				!SettingsManager.getInstance().IsEnableMyDevices())
			filter.setFilter(1);
		switch (filter.getFilter())
		{
		default:
			apps.setBackgroundResource(R.drawable.roundleftselrect);
			createPhoneAppsApplicationGrid();
			break;
		case 2:
			docs.setBackgroundResource(R.drawable.roundcenterselrect);
			createPhoneDocsApplicationGrid();
			break;
		case 3:
			links.setBackgroundResource(R.drawable.roundcenterselrect);
			createPhoneLinksApplicationGrid();
			break;
		case 4:
			devices.setBackgroundResource(R.drawable.roundrightselrect);
			createPhoneDevicesApplicationGrid();
			break;
		}
	}

	private void chooseViewFilterPadVersion()
	{
		// if filter is mydevices ,but mydevices not enable
		if (filter.getFilter() == 4 && !SettingsManager.getInstance().IsEnableMyDevices())
			filter.setFilter(ViewFilter.ALL);

		switch (filter.getFilter())
		{
		case ViewFilter.ALL:
			refreshPadViewAll();
			break;
		case 1:
			// Single-section filters clear the shared layout again before adding their one
			// section.
			RemoveAllView();
			CreatedAppsApplicationGrid();
			break;
		case 2:
			RemoveAllView();
			CreatedDocsApplicationGrid();
			break;
		case 3:
			RemoveAllView();
			CreatedLinksApplicationGrid();
			break;
		case 4:
			RemoveAllView();
			CreatedDevicesApplicationGrid();
			break;
		}

		m_marketplaceLayout.invalidate();

	}
	
	/**
	 * Needs onStart to have run at least once, because filter is null until then.
	 */
	public static void setViewFilter(int start)
	{
		filter.setFilter(start);
	}

	/**
	 * The phone filter buttons. Apps, documents and links store the filter and rebuild at once.
	 * Devices turns the navigation list off, stores 4 and starts an asynchronous download of the
	 * device list under a progress dialog instead of rebuilding.
	 */
	OnClickListener	m_buttonListener = new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												// A NavigationFragment must exist in R.id.titles,
												// because tf is used without a null check.
												NavigationFragment tf = (NavigationFragment) getFragmentManager().findFragmentById(R.id.titles);
												tf.enableNavList(true);
												switch (v.getId())
												{
													case R.id.apps:
														filter.setFilter(1);
														refreshView();
														break;
													case R.id.docs:
														filter.setFilter(2);
														refreshView();
														break;
													case R.id.links:
														filter.setFilter(3);
														refreshView();
														break;
													case R.id.devices:
														tf.enableNavList(false);
														filter.setFilter(4);
														ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
																getResources().getString(R.string.Load),
																getResources().getString(R.string.Load_Devices));
														MyDevicesManager.getInstance().downloadMydevicesAsyc(getActivity(), progressDialog);
														break;
												}
											}
										};
	private void resetBtnStates()
	{
		apps.setBackgroundResource(R.drawable.roundleftrect);
		docs.setBackgroundResource(R.drawable.roundcenterrect);
		links.setBackgroundResource(R.drawable.roundcenterrect);
		devices.setBackgroundResource(R.drawable.roundrightrect);
	}

	/**
	 * Content detail dialog. Small phones and small tablets use the phone layout, where names
	 * longer than 20 characters are cut to 17 plus "..."; for example, a 25-character name is
	 * shown as 20. The action button's text comes from initAppView.
	 */
	private void createDialog(Application application)
	{
		final int title_length = 20;
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Style);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		boolean isSmallDevice = DeviceTypeManager.getInstance().isSmallDevice() ||
				DeviceTypeManager.getInstance().isSmallTablet();
		final View entryView = inflater.inflate(isSmallDevice? R.layout.dialog_phone:R.layout.dialog_pad, null);
		final ImageButton appIcon = (ImageButton) entryView.findViewById(R.id.app_icon);
		Drawable drawable = new BitmapDrawable((application._icon));
		appIcon.setBackgroundDrawable(drawable);
		dialog.setContentView(entryView);
		
		String appstitle = application.getName();
		if (isSmallDevice)
		{
			TextView appTitle = (TextView) entryView.findViewById(R.id.app_title);
			if (appstitle.length() > title_length)
			{
				String newAppstitle = appstitle.substring(0, 17) + "...";
				appTitle.setText(newAppstitle);	
			}
			else
			{
				appTitle.setText(appstitle);
			}
			TextView appDesc = (TextView) entryView.findViewById(R.id.app_des);
			appDesc.setText(application.getPublisher());
		}
		else
		{
			TextView app_publisher = (TextView) entryView.findViewById(R.id.app_publisher);
			app_publisher.setText(application.getPublisher());
		}
		
		TextView appName = (TextView) entryView.findViewById(R.id.app_name);
		appName.setText(appstitle);
		
		TextView appDetail = (TextView) entryView.findViewById(R.id.app_detail);
		appDetail.setText(application._description);
		
		final TextView appViewer = (TextView) entryView.findViewById(R.id.app_viewer);
		appViewer.setBackgroundResource(R.drawable.roundbutton);
		appViewer.setText(application.initAppView());
		
		appViewer.setClickable(true);
		appViewer.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Online-only content shows the unavailable alert and leaves the dialog open.
				// Otherwise the item's action type is posted to the dispatcher and the dialog
				// closes.
				if (application.content.isOnlineOnly())
				{
					ShowAlert(R.string.MyMellalin, R.string.Remote_Resource_Unavailable);
				}
				else
				{
					Message msg = appLicationmsgHandler.obtainMessage(application.getActionType());
					msg.obj = application;
					appLicationmsgHandler.sendMessage(msg);
					dialog.dismiss();
				}
			}

		});

		appViewer.invalidate();
		// Device items normally open createDeviceDialog instead, but this keeps the action button
		// inert for them.
		if (application.deviceItem != null)
		{
			appViewer.setClickable(false);
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * Returns this phone's Wi-Fi MAC address, or null when there is no Wi-Fi service or no
	 * connection info. The wipe dialog uses it to tell whether the target is this phone.
	 */
	private String getMacAddress()
	{
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getActivity().getBaseContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi !=null)
		{
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null)
			{
				return info.getMacAddress();
				
			}
		}
		return null;
	}

	/**
	 * Device detail dialog with buttons for map, wipe, lock and unlock. The titles are cut as in
	 * createDialog, and storage figures are suffixed with the megabyte unit.
	 */
	private void createDeviceDialog(Application application)
	{
		final int title_length = 20;
		final Dialog deviceDialog = new Dialog(getActivity(), R.style.Dialog_Style);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		boolean isSmallDevice = DeviceTypeManager.getInstance().isSmallDevice() ||
				DeviceTypeManager.getInstance().isSmallTablet();
		final View entryView = inflater.inflate(isSmallDevice? R.layout.dialog_phone_device:R.layout.dialog_pad_device, null);
		final ImageButton appIcon = (ImageButton) entryView.findViewById(R.id.device_icon);
		Drawable drawable = new BitmapDrawable((application.deviceItem.getIcon(getActivity())));
		appIcon.setBackgroundDrawable(drawable);
		deviceDialog.setContentView(entryView);
		String appstitle = application.deviceItem.getDeviceName();
		if (isSmallDevice)
		{
			TextView appTitle = (TextView) entryView.findViewById(R.id.device_title);
			if (appstitle.length() > title_length)
			{
				String newAppstitle = appstitle.substring(0, 17) + "...";
				appTitle.setText(newAppstitle);	
			}
			else
			{
				appTitle.setText(appstitle);
			}
		}
		TextView deviceType = (TextView) entryView.findViewById(R.id.device_type);
		deviceType.setText(application.deviceItem.getDeviceType());
		
		TextView deviceName = (TextView) entryView.findViewById(R.id.device_name);
		deviceName.setText(appstitle);
		
		final TextView deviceLocation = (TextView) entryView.findViewById(R.id.device_location);
		
		TextView deviceOSName = (TextView) entryView.findViewById(R.id.device_os);
		TextView deviceLocationLongitude = (TextView) entryView.findViewById(R.id.device_location_Longitude);
		TextView deviceLocationLatitude = (TextView) entryView.findViewById(R.id.device_location_Latitude);
		TextView deviceIpAddress = (TextView) entryView.findViewById(R.id.device_ipaddress);
		TextView lastupdate = (TextView) entryView.findViewById(R.id.device_lastupdate);
		TextView memoryTotal = (TextView) entryView.findViewById(R.id.device_memoryTotal);
		TextView storageAvailable = (TextView) entryView.findViewById(R.id.device_storageAvailable);
		deviceOSName.setText(getActivity().getString(R.string.OSName) + " " + application.deviceItem.getOSName());
		String megaByteContraction = getResources().getString(R.string.MegaByteContraction);
		storageAvailable.setText(getActivity().getString(R.string.StorageAvailable) + " " +
				application.deviceItem.getStorageAvailable() + " " + megaByteContraction);
		memoryTotal.setText(getActivity().getString(R.string.StorageTotal) + " " +
				application.deviceItem.getStorageTotal() + " " + megaByteContraction);
		// Without a location, all three location fields are hidden.
		if (application.deviceItem.getLocation() == null)
		{
			deviceLocation.setVisibility(View.GONE);
			deviceLocationLongitude.setVisibility(View.GONE);
			deviceLocationLatitude.setVisibility(View.GONE);
		}
		else
		{
			deviceLocationLongitude.setText(getActivity().getString(R.string.Longitude) + String.valueOf((application.deviceItem.getLocation().getLongitude())));
			deviceLocationLatitude.setText(getActivity().getString(R.string.Latitude) + String.valueOf((application.deviceItem.getLocation().getLatitude())));

		}
		deviceIpAddress.setText(getActivity().getString(R.string.IPAddress) + " " +application.deviceItem.getIpAddress());
		lastupdate.setText(getActivity().getString(R.string.LastScanTime) + " " +application.deviceItem.getLastScanTime());
		final TextView deviceMap = (TextView) entryView.findViewById(R.id.device_viewer);
		deviceMap.setBackgroundResource(R.drawable.roundbutton);
		deviceMap.setText(getActivity().getString(R.string.Detail_Map));
		deviceMap.setClickable(true);
		deviceMap.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Message msg = appLicationmsgHandler.obtainMessage(Application.ACTION_TYPE_DEVICE);
				msg.obj = application;
				appLicationmsgHandler.sendMessage(msg);
				deviceDialog.dismiss();
			}

		});
		deviceMap.invalidate();
		
		// Determine if device has map activity according to system.
		try {
			// Hides the map button when the maps library class cannot be loaded on this system.
			Class.forName("com.google.android.maps.MapActivity");
		} catch (Exception e) {
			deviceMap.setVisibility(View.GONE);
		}
		
		final TextView deviceWipe = (TextView) entryView.findViewById(R.id.device_wipe);
		deviceWipe.setBackgroundResource(R.drawable.roundbutton);
		deviceWipe.setClickable(true);
		deviceWipe.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String macAddress = getMacAddress();
				String message;
				// A case-sensitive match with the device's recorded MAC address picks the warning
				// that this phone itself will be wiped.
				if ((macAddress != null) && (macAddress.equals(application.deviceItem.getMACAddress())))
				{
					message = getActivity().getString(R.string.WipeSelfMessage);
				}
				else
				{
					message = getActivity().getString(R.string.WipeMessage);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getActivity().getString(R.string.OKButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface  dialog, int  id)
					{
						dialog.dismiss();
						ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
								getResources().getString(R.string.Send),
								getResources().getString(R.string.Send_message));
						// Wipe is sent only after the user confirms. Lock, below, is sent at once
						// without asking, and unlock asks first.
						new SendingMessageTask(progressDialog,application.deviceItem,deviceDialog,itmarketClient.ACTION_WIPE).execute();
					}
				});
				builder.setNegativeButton(getActivity().getString(R.string.CancelButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface  dialog, int  id)
					{
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();	
			}
		});

		deviceWipe.invalidate();
		
		final TextView deviceLock = (TextView) entryView.findViewById(R.id.device_lock);
		deviceLock.setBackgroundResource(R.drawable.roundbutton);
		deviceLock.setClickable(true);
		deviceLock.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
						getResources().getString(R.string.Send),
						getResources().getString(R.string.Send_message));
				new SendingMessageTask(progressDialog,application.deviceItem,deviceDialog,itmarketClient.ACTION_LOCK).execute();
			}

		});

		deviceLock.invalidate();
		
		final TextView deviceUnlock = (TextView) entryView.findViewById(R.id.device_unlock);
		deviceUnlock.setBackgroundResource(R.drawable.roundbutton);
		deviceUnlock.setClickable(true);
		deviceUnlock.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getString(R.string.Detail_UnLock));
				builder.setMessage(getActivity().getString(R.string.RemoveLockMessage));
				builder.setPositiveButton(getActivity().getString(R.string.OKButton),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface  dialog, int  id)
					{
						dialog.dismiss();
						ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
								getResources().getString(R.string.Send),
								getResources().getString(R.string.Send_message));
						new SendingMessageTask(progressDialog,application.deviceItem,deviceDialog,itmarketClient.ACTION_REMOVE_LOCK).execute();
					}
				});
				builder.setNegativeButton(getActivity().getString(R.string.CancelButton), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface  dialog, int  id)
					{
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();	
			}
		});
		deviceUnlock.invalidate();
		
		// Without a location, the map button looks disabled and cannot be clicked.
		if (application.deviceItem.getLocation() == null)
		{
			deviceMap.setBackgroundResource(R.drawable.rounddisabledbutton);
			deviceMap.setClickable(false);
		}
		// For anything other than a mobile device, all remote actions are hidden, leaving only the
		// details.
		if (!MyDeviceItem.MOBILE_DEVICE_TYPE.equals(application.deviceItem.getDeviceType()))
		{
			deviceMap.setVisibility(View.GONE);
			deviceWipe.setVisibility(View.GONE);
			deviceLock.setVisibility(View.GONE);
			deviceUnlock.setVisibility(View.GONE);
		}
		deviceDialog.setCanceledOnTouchOutside(true);
		deviceDialog.show();
	}

	// msgType: itmarketClient.ACTION_WIPE, ACTION_LOCK or ACTION_REMOVE_LOCK
	private class SendingMessageTask  extends AsyncTask<String, Void, String>  implements DeviceManagementEventListener
	{
		ProgressDialog				dlg;
		MyDeviceItem deviceItem;
		Dialog deviceDlg;
		int msgType;
		boolean successed;
		String resultMessage;
		/**
		 * dlg is the progress dialog to close when the task finishes; deviceDlg is the device
		 * dialog, closed only after a successful command.
		 */
		public SendingMessageTask(ProgressDialog dlg,MyDeviceItem device,Dialog deviceDlg,int msgType)
		{
			this.dlg = dlg;
			deviceItem = device;
			this.deviceDlg = deviceDlg;
			this.msgType = msgType;
		}
		/**
		 * Always closes the progress dialog and shows resultMessage. On success it also closes the
		 * device dialog and reloads the device list under a new progress dialog. It relies on
		 * onResult having run before doInBackground returned.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			dlg.dismiss();
			if (successed)
			{
				deviceDlg.dismiss();
				ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
						getResources().getString(R.string.Send),
						getResources().getString(R.string.Load_Devices));
				MyDevicesManager.getInstance().downloadMydevicesAsyc(getActivity(), progressDialog);
				
			}
			MessageBox myMessageBox = new MessageBox(getActivity(), resultMessage);
			myMessageBox.show();
		}

		@Override
		protected String doInBackground(String... path)
		{
			// Runs the device command off the main thread; the path arguments are not used. The
			// result comes back through onResult, with this task as the listener.
			MyDevicesManager.getInstance().doDeviceAction(getActivity(), deviceItem, this,msgType);	
			return null;
		}
		@Override
		public void onResult(boolean successed)
		{
			this.successed = successed;
			Resources res = getResources();
			switch (msgType)
			{
				case itmarketClient.ACTION_WIPE:
					resultMessage = successed ? res.getString(R.string.WipeSuccessMessage):res.getString(R.string.WipefailedMessage);
					break;
				case itmarketClient.ACTION_LOCK:
					resultMessage = successed ? res.getString(R.string.LockSuccessMessage):res.getString(R.string.LockfailedMessage);
					break;
				case itmarketClient.ACTION_REMOVE_LOCK:
					resultMessage = successed ? res.getString(R.string.UnLockSuccessMessage):res.getString(R.string.UnLockfailedMessage);
					break;
			}
		}
	}

	/**
	 * Lets other code post item actions to the same dispatcher that the dialogs use.
	 */
	public Handler getMsgHandler()
	{
		return appLicationmsgHandler;
	}
}
