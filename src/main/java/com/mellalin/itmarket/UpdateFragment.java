/*
 * Shows the catalog's updatable apps in one ApplicationGrid inside a vertical scroll view.
 * CreatedUpdateApplicationGrid clears the grid and rebuilds it from LDPackageManager's update list
 * each time it is called. Every Application it adds shares the details pane's message handler.
 */
package com.mellalin.itmarket;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The apps that have a newer version in the catalog, each with the Update action, which
 * DetailsFragment carries out.
 */
public class UpdateFragment extends Fragment {
	private LinearLayout m_layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = new ScrollView(getActivity());
		view.setBackgroundResource(R.drawable.bglayer);
		m_layout = new LinearLayout(getActivity());
		m_layout.setOrientation(LinearLayout.VERTICAL);
		view.addView(m_layout);
		CreatedUpdateApplicationGrid();
		return view;
	}

	public void CreatedUpdateApplicationGrid() {
		m_layout.removeAllViews();
		// Needs NavigationFragment to have passed onActivityCreated, because the details fragment
		// comes from its static field and is null before that.
		Handler handler = NavigationFragment.getDetailsFragment().getMsgHandler();
		ApplicationGrid grid = new ApplicationGrid(m_layout, getString(R.string.Apps_Update));
		for (Content content : LDPackageManager.getInstance().GetUpdateContents()) {
			grid.AddApplication(new Application(getActivity(), content, handler, true), false);
		}
	}
}
