/*
 * Builds the balloon shown above a map marker: a frame with 10 px side padding holding a
 * width-capped linear layout, into which the balloon layout is inflated. The constructor inflates
 * once and keeps the title and snippet text views. setBalloonData later fills them from an overlay
 * item and hides each view whose text is null. The inner layout caps its width at 280 dp, while
 * its height wraps its content.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class MyDeviceMapOverlayView  extends FrameLayout  {
	
    private TextView title;
    private TextView snippet;
    /**
     * Parent of the inflated balloon layout; each setBalloonData call makes it visible again.
     */
    private LimitLinearLayout layout;

	public MyDeviceMapOverlayView(Context context) {
		super(context);
		
		
        setPadding(10, 0, 10, 0);
		
		layout = new LimitLinearLayout(context);
		layout.setVisibility(View.VISIBLE);
		
		// Inflating before addView sets the title and snippet fields before the constructor
		// returns, so setBalloonData works as soon as the object exists.
		setupView(context, layout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);
	}
	
    protected void setupView(Context context, final ViewGroup parent) {

        // Setup the View first
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent attaches the inflated views to it, so v is the parent itself and the find
        // calls search the inflated tree.
        View v = inflater.inflate(R.layout.devicemap_overlay_view, parent);

        title = (TextView) v.findViewById(R.id.device_map_item_title);
        snippet = (TextView) v.findViewById(R.id.device_map_item_snippet);

    }
    
	protected void setBalloonData(OverlayItem item) {

        layout.setVisibility(View.VISIBLE);
        // A null title is cleared and set to GONE so it takes no space, while an empty string
        // still leaves the view showing.
        if (item.getTitle() != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setText("");
            title.setVisibility(View.GONE);
        }

        if (item.getSnippet() != null) {
            snippet.setVisibility(View.VISIBLE);
            snippet.setText(item.getSnippet());
        } else {
            snippet.setText("");
            snippet.setVisibility(View.GONE);
        }
        
	}
	
	
	/**
	 * This implementation of LinearLayout overrides
	 * onMeasure and restricts the width of the View. Since
	 * the height of the window is not set it will expand to 
	 * wrap_content as desired.
	 *
	 */
	private class LimitLinearLayout extends LinearLayout {

        private static final int MAX_WIDTH_DP = 280;
        
		final float SCALE = this.getContext().getResources().getDisplayMetrics().density;

        public LimitLinearLayout(Context context) {
            super(context);
        }

        public LimitLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Converts 280 dp to pixels, rounded to the nearest pixel. At density 1.5 that is 420
            // px, so a parent offer of 600 px becomes 420 while an offer of 300 stays 300. The
            // parent's mode is kept.
            final int adjustedMaxWidth =  (int) (MAX_WIDTH_DP * SCALE + 0.5f);
            int adjustedWidth = Math.min(measuredWidth, adjustedMaxWidth);
			int adjustedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, mode);

			super.onMeasure(adjustedWidthMeasureSpec, heightMeasureSpec);
		}
	}
}
