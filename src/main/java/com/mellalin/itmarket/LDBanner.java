/*
 * A horizontal banner with a gradient background, split into left, center and right slots. The
 * constructor attaches the banner to the given parent, which must be a LinearLayout or the cast
 * throws; the second constructor inserts it at a given position. Callers then put a title in the
 * center and buttons or views on either side.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LDBanner extends LinearLayout {

	TextView m_TextView;
	LinearLayout m_LeftView;
	LinearLayout m_RightView;
	LinearLayout m_CenterView;
	Context m_Context;
	public LDBanner(Context context, View parent) {
		super(context);
		
		m_Context = context;
		setBackgroundResource(R.drawable.gradientbanner);
		
		m_LeftView = new LinearLayout(m_Context);
		m_LeftView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Width WRAP_CONTENT with weight 1 on all three slots lets each grow by an equal share of
		// the leftover width.
		m_LeftView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
	
		m_RightView = new LinearLayout(m_Context);
		m_RightView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		m_RightView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		
		m_CenterView = new LinearLayout(m_Context);
		m_CenterView.setGravity(Gravity.CENTER);
		m_CenterView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
	
		// The explicit indexes fix the slot order as left, center, right.
		this.addView(m_LeftView, 0);
		this.addView(m_CenterView, 1);
		this.addView(m_RightView, 2);
		
		((LinearLayout)parent).addView(this);
	}
	
	/**
	 * Same as the first constructor, except the banner is inserted at index in the parent and the
	 * right slot is set horizontal, so its buttons sit side by side.
	 */
	public LDBanner(Context context, View parent, int index) {
		super(context);
		
		m_Context = context;
		setBackgroundResource(R.drawable.gradientbanner);
		
		m_LeftView = new LinearLayout(m_Context);
		m_LeftView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		m_LeftView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
	
		m_RightView = new LinearLayout(m_Context);
		m_RightView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		m_RightView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		m_RightView.setOrientation(HORIZONTAL);
		
		m_CenterView = new LinearLayout(m_Context);
		m_CenterView.setGravity(Gravity.CENTER);
		m_CenterView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
	
		this.addView(m_LeftView, 0);
		this.addView(m_CenterView, 1);
		this.addView(m_RightView, 2);
		
		((LinearLayout)parent).addView(this, index);
	}
	
	/**
	 * The TextView is made on the first call and reused, so later calls only change the text and
	 * reapply the style.
	 */
	public void setText(String title) {
		if (m_TextView == null) {
			m_TextView = new TextView(m_Context);
			m_CenterView.addView(m_TextView);
		}
		m_TextView.setTextColor(Color.WHITE);
		m_TextView.setGravity(Gravity.CENTER);
		m_TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		m_TextView.setTypeface(null, Typeface.BOLD);
		m_TextView.setText(title);
	}
	
	public void addLeftButton(View button) {
		m_LeftView.addView(button);
	}
	
	public void addRightImageButton(View imageButton) {
		m_RightView.addView(imageButton);
	}
	
	public void addRightButton(Button button) {
		m_RightView.addView(button);
	}
	
	/**
	 * Java picks the more specific overload at compile time, so an ImageButton comes here and any
	 * other View goes to the View version; both add to the left slot.
	 */
	public void addLeftButton(ImageButton imageButton) {
		m_LeftView.addView(imageButton);
	}
	
	/**
	 * A Button argument binds to the Button overload instead; both end up in the right slot.
	 */
	public void addRightButton(TextView view) {
		m_RightView.addView(view);
	}
}
