/*
 * Shows two child panes side by side and sizes the navigation pane to a fraction of the view's
 * width. The constructor reads landscape, portrait and small-device fractions from styled
 * attributes and picks one, with the small-device value taking precedence. onConfigurationChanged
 * picks again when the orientation changes, except on small devices. onMeasure applies the chosen
 * weight, and onLayout places the visible children left to right. The adapter only bounds
 * setSelection, which stores the index that getSelectedView reads and then requests a redraw.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewSwitcher extends AdapterView<Adapter> {
	private Adapter mAdapter;
	private int m_currentIndex;
	private int mLastOrientation = -1;
	private double mNav_width_weight;
	private double lan_nav_width_weight;
	private double p_nav_width_weight;
	private double small_device_weight;

	public ViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ViewSwitcher);

		// With base and pbase both 1, getFraction returns the attribute as a plain number, so 25%
		// gives 0.25. The given default is used when the attribute is absent.
		this.lan_nav_width_weight = a.getFraction(R.styleable.ViewSwitcher_lnav_weight, 1, 1, 0.25f);
		this.p_nav_width_weight = a.getFraction(R.styleable.ViewSwitcher_pnav_weight, 1, 1, 0.33f);
		this.small_device_weight = a.getFraction(R.styleable.ViewSwitcher_small_device_weight, 1, 1, 0.75f);
		// The TypedArray must not be read after it is recycled, so every value is copied into a
		// field first.
		a.recycle();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mNav_width_weight = lan_nav_width_weight;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mNav_width_weight = p_nav_width_weight;
		}

		// This check runs last so that it overrides the orientation-based weight.
		if (DeviceTypeManager.getInstance().isSmallDevice()) {
			mNav_width_weight = small_device_weight;
		}
	}

	// The navigation pane always goes first (left), the details pane second (right).
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// A child whose id matches neither pane is never added.
		if (child.getId() == R.id.navigation_layout) {
			addViewInLayout(child, 0, params, true);
		}

		if (child.getId() == R.id.details_layout) {
			addViewInLayout(child, 1, params, true);
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return getChildAt(m_currentIndex);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void setSelection(int position) {

		if (mAdapter != null) {
			// The clamp keeps the index in range. With a count of 3, position 7 becomes 2 and
			// position -1 becomes 0.
			m_currentIndex = Math.min(Math.max(position, 0),
					mAdapter.getCount() - 1);
			setVisibleView(m_currentIndex, false);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// mLastOrientation starts at -1, so the first call always applies a weight.
		if (newConfig.orientation != mLastOrientation) {
			mLastOrientation = newConfig.orientation;

			if (!DeviceTypeManager.getInstance().isSmallDevice()) {
				if (mLastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					mNav_width_weight = lan_nav_width_weight;
				}
				if (mLastOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mNav_width_weight = p_nav_width_weight;
				}
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		// isInEditMode lets the layout editor preview the view under any measure mode.
		if (widthMode != MeasureSpec.EXACTLY && !isInEditMode()) {
			throw new IllegalStateException(" can only be used in EXACTLY mode.");
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (heightMode != MeasureSpec.EXACTLY && !isInEditMode()) {
			throw new IllegalStateException(" can only be used in EXACTLY mode.");
		}

		// The navigation pane takes a fraction of the width, the details pane the full width.
		int tempW = (int) (width * mNav_width_weight);
		// With a width of 1080 and a weight of 0.33, 356.4 is truncated to 356 pixels.
		int childWidthMeasureSpec = MeasureSpec
				.makeMeasureSpec(tempW, MeasureSpec.EXACTLY);
		// Both panes must already be added, because getChildAt returns null for a missing child.
		View leftView = getChildAt(0);
		leftView.measure(childWidthMeasureSpec, heightMeasureSpec);

		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		View rightView = getChildAt(1);
		rightView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int childCount = getChildCount();
		// Each child starts where the previous one ended, and GONE children take up no horizontal
		// space.
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth,
						child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	private void setVisibleView(int nextChild, boolean uiThread) {

		// postInvalidate can be called from any thread, which is why setSelection passes false.
		if (uiThread) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
}
