/*
 * Drives the side list of the main screen and the catalog load behind it. onResume starts one
 * daemon thread per fragment. That thread waits under ItMobileSettings.credLock until the stored
 * sign-in passes, then loads the catalog from the server or falls back to the saved one, and
 * fetches server and compliance settings. It posts the results to the UI thread, which refreshes
 * the list and the shared DetailsFragment. List clicks, the logout button and title changes go to
 * the handler the activity sets, so setHandler must be called before the user can click.
 */
package com.mellalin.itmarket;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list of categories (on premises) or folders (SaaS) beside the details, with the logout
 * button. It also loads the catalog once the user has signed in, and again after each later
 * sign-in.
 */
public class NavigationFragment extends Fragment {
	private static final String tag = "NavigationFragment";
	/**
	 * The index of the list's first row, which stands for all categories, or for the parent folder
	 * in SaaS mode.
	 */
	private static final int ALL = -1;

	/**
	 * Static so that other screens, such as UpdateFragment, can reach the details pane. It stays
	 * null until some instance has passed onActivityCreated.
	 */
	private static DetailsFragment m_detailsFragment;

	private final LDPackageManager ldpm = LDPackageManager.getInstance();
	private Handler m_handler;
	private ListView m_list;
	/**
	 * m_current and m_currentName remember the selection, so that a reload can keep it while that
	 * category still exists.
	 */
	private int m_current = ALL;
	private String m_currentName;
	/**
	 * Set on the UI thread and never cleared, so each fragment instance starts only one loader
	 * thread however often it resumes.
	 */
	private boolean m_loading;
	/**
	 * Makes the C2DM registration run once per fragment, even though the catalog loads again after
	 * each sign-in.
	 */
	private boolean m_c2dmStarted;

	/**
	 * The DetailsFragment of the activity shown last.
	 */
	public static DetailsFragment getDetailsFragment() {
		return m_detailsFragment;
	}

	public void setHandler(Handler handler) {
		m_handler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.categary_header, container, false);
		m_list = (ListView) view.findViewById(R.id.categoryContents);
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Row 0 is the ALL entry that fillList puts first. So row 0 maps to ALL (-1), and
				// row 1 maps to category 0.
				select(position - 1);
			}
		});
		view.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_handler.sendMessage(m_handler.obtainMessage(ItMobileMain.LOGOUT));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The layout must hold a DetailsFragment with the id detailsf in the same fragment
		// manager.
		m_detailsFragment = (DetailsFragment) getFragmentManager().findFragmentById(R.id.detailsf);
	}

	/**
	 * The load starts here rather than at creation, so that ItMobileMain.onResume has already
	 * decided whether the stored sign-in still counts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Fills the list at once from whatever package is already loaded, which may be none.
		fillList();
		if (!m_loading) {
			m_loading = true;
			final Activity activity = getActivity();
			Thread loader = new Thread(new Runnable() {
				@Override
				public void run() {
					loadAfterSignIn(activity);
				}
			}, "CatalogLoader");
			// A daemon thread, so a thread blocked waiting for credentials does not keep the
			// process alive.
			loader.setDaemon(true);
			loader.start();
		}
	}

	private void loadAfterSignIn(Activity activity) {
		while (!activity.isFinishing()) {
			// The check is made while holding credLock. The inner loop checks again after each
			// wake-up, and it ends the thread if the activity finished during the wait.
			synchronized (ItMobileSettings.credLock) {
				while (!ItMobileSettings.CheckCreds(activity)) {
					ItMobileSettings.waitPassCred();
					if (activity.isFinishing()) {
						return;
					}
				}
			}
			loadCatalog(activity);
			// A later sign-in, after a timeout, loads the catalog again.
			ItMobileSettings.waitPassCred();
		}
	}

	private void loadCatalog(final Activity activity) {
		String server = ItMobileSettings.GetServer(activity);
		// The package downloaded from the server comes first. When GetPackage gives null, the
		// catalog saved in LDSettings is parsed instead, and if that fails too, pack stays null.
		Package pack = new PackageManager(activity, server).GetPackage(activity);
		boolean downloaded = pack != null;
		if (!downloaded) {
			try {
				pack = PackageManager.parse(LDSettings.GetCatalog(activity));
			} catch (Exception e) {
				Log.v(tag, "No saved catalog: " + e);
			}
		}
		ldpm.SetPackage(activity, pack);
		// deleteMissedDocument only ever gets a freshly downloaded package. The saved-catalog path
		// calls checkAndSetOnlineOnlyDocs instead.
		if (downloaded) {
			m_detailsFragment.docManager.deleteMissedDocument(pack);
		} else {
			ldpm.checkAndSetOnlineOnlyDocs();
		}

		// Fetched here on the loader thread, off the UI thread, with the stored user name and
		// password. SettingsManager keeps whatever comes back.
		SettingsManager.getInstance().SetSettings(itmarketClient.createClient(server).getSettings(
				ItMobileSettings.GetUserName(activity), ItMobileSettings.GetPassword(activity)));

		final ComplianceManager complianceManager = ComplianceManager.getInstance();
		String actions = "";
		if (ldpm.GetSaasMode()) {
			complianceManager.SetApp(activity);
			actions = complianceManager.GetComplianceSettings();
		}
		// The runnable below needs these values, so they are captured as finals on the loader
		// thread before it is posted.
		final String complianceActions = actions;
		final int updates = ldpm.GetUpdateContents().size();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity may have finished while the load ran; its views are then left
				// alone.
				if (activity.isFinishing()) {
					return;
				}
				ItMobileMain main = (ItMobileMain) activity;
				boolean devicesEnabled = SettingsManager.getInstance().IsEnableMyDevices();
				// On small devices the devices button sits in the details pane; otherwise it sits
				// in the activity.
				if (DeviceTypeManager.getInstance().isSmallDevice()) {
					m_detailsFragment.enableDeviceBtn(devicesEnabled);
				} else {
					main.enableDeviceBtn(devicesEnabled);
				}
				if (complianceActions != null && complianceActions.length() > 0) {
					complianceManager.ParseAction(complianceActions);
				}
				main.SetUpdateAppNumber(updates);
				if (!m_c2dmStarted) {
					m_c2dmStarted = true;
					main.startC2DMRegisterTask();
				}
				// The remembered selection falls back to ALL in SaaS mode, when there is no
				// package, or when isCatagoryExist rejects the index and name pair. This keeps a
				// reload from pointing at an entry that vanished or moved.
				if (ldpm.GetSaasMode() || ldpm.GetPackage() == null
						|| !ldpm.isCatagoryExist(m_current, m_currentName)) {
					m_current = ALL;
				}
				fillList();
				m_detailsFragment.refreshView(m_current);
			}
		});
	}

	/**
	 * Shows the entry at index of the category list, ALL for the first entry. In SaaS mode that
	 * opens the folder, and the first entry goes back to the parent folder.
	 */
	private void select(int index) {
		// Clicks made before any catalog has loaded do nothing.
		if (ldpm.GetPackage() == null) {
			return;
		}
		if (ldpm.GetSaasMode()) {
			// In SaaS mode the index changes the current folder. The list is therefore refilled
			// with that folder's entries before the name is read and the details are refreshed.
			ldpm.SetCurrentContext(index);
			fillList();
		}
		m_current = index;
		m_currentName = ldpm.GetCurrentCheckName(index);
		m_detailsFragment.refreshView(index);
		Message msg = m_handler.obtainMessage(ItMobileMain.SHOWTITLEANDHIDE, m_currentName);
		m_handler.sendMessage(msg);
	}

	private void fillList() {
		// The UI runnable from loadCatalog can arrive after the view is gone, and then there is
		// nothing to fill.
		if (getView() == null) {
			return;
		}
		boolean saas = ldpm.GetSaasMode();
		((TextView) getView().findViewById(R.id.category_header)).setText(saas ? R.string.folders : R.string.categories);
		ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();
		if (ldpm.GetPackage() != null) {
			HashMap<String, Object> first = new HashMap<String, Object>();
			// The first row's text comes from GetCurrentCheckName(ALL), which matches the -1
			// offset used by the click listener.
			first.put(Category.CATE_NAME, ldpm.GetCurrentCheckName(ALL));
			entries.add(first);
			entries.addAll(ldpm.GetCategoryList());
		}
		m_list.setAdapter(new SimpleAdapter(getActivity(), entries, R.layout.categary,
				new String[] { Category.CATE_NAME }, new int[] { R.id.textCatagory }));
	}

	/**
	 * This null check, like those in Hide and Show, covers calls made before onCreateView.
	 */
	public void enableNavList(boolean enable) {
		if (m_list != null) {
			m_list.setEnabled(enable);
		}
	}

	public void Hide() {
		if (m_list != null) {
			m_list.setVisibility(View.GONE);
		}
	}

	public void Show() {
		if (m_list != null) {
			m_list.setVisibility(View.VISIBLE);
		}
	}
}
