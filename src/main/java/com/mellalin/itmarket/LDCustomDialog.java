/*
 * Shows a dialog fragment whose content is an inflated layout, either the one passed to the
 * constructor or a default, and lets callers put views into a frame inside it. Views handed to
 * addView before onCreateView has run are queued and attached in order once the frame is found;
 * later views go straight into the frame. show(activity) removes any fragment already shown under
 * the same tag and records the dialog on the back stack.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Vector;

public class LDCustomDialog extends DialogFragment {
	
	public LDCustomDialog()
	{
	}
	
	/**
	 * A zero layout selects the default layout, and the no-argument constructor leaves it zero.
	 * The framework recreates fragments through that constructor, so a recreated dialog inflates
	 * the default layout.
	 */
	LDCustomDialog(int layout)
	{
		m_layout = layout;
	}
	
	String tag = "LDCustomDialog";
	
	int m_layout;
	FrameLayout m_RootLayout;
	Context	m_Context;
	
	Vector<View> m_viewWaitingToBeAdded = new Vector<View>(); 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

    	// a layout given holds the frame, with the same id, that the views go into
    	View root = inflater.inflate( m_layout != 0 ? m_layout : R.layout.ldcustom_dialog, container, false);

    	m_RootLayout = (FrameLayout)root.findViewById(R.id.frameLayoutLDCustomDialog);
    	
    	m_Context = m_RootLayout.getContext();
    	
		if (m_viewWaitingToBeAdded.size() > 0)
		{
			for (int index = 0; index < m_viewWaitingToBeAdded.size(); index++)
			{
				m_RootLayout.addView(m_viewWaitingToBeAdded.elementAt(index));
			}
			// Cleared so that each queued view is added only once.
			m_viewWaitingToBeAdded.clear();
		}
		
		return root;
    }
    
    public void addView(View view)
    {
    	if (m_RootLayout != null)
    	{
    		m_RootLayout.addView(view);
    	}
    	else
    	{
    		m_viewWaitingToBeAdded.add(view);
    	}
    }
    
    public void show(FragmentActivity activity)
    {    	
    	if (activity != null)
    	{
	        FragmentManager fragManager = activity.getSupportFragmentManager();
	        if (fragManager != null)
	        {
	            FragmentTransaction ft = fragManager.beginTransaction();
	            // Removing a fragment found under the same tag keeps at most one of these dialogs
	            // open, and show then commits the removal and the add together.
	            Fragment prev = fragManager.findFragmentByTag(tag);
	            
	            if (prev != null) {
	                ft.remove(prev);
	            }
	   
	            ft.addToBackStack(null);
	    	
	            show(ft, tag);
	        }
    	}
    }

    @Override
    public int show(FragmentTransaction ft, String tag)
    {
    	return super.show(ft, tag);
    }
}
