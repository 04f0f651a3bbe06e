/*
 * A non-clickable placeholder cell that fills empty grid positions, sized from the shared column
 * count.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;

public class BlankCompositeBtn extends CompositeButton {

	public BlankCompositeBtn(Context context) {
		super(context);
		doCrerateBlankView(context,ApplicationGrid.getMaxColums());
	}

	private void doCrerateBlankView(Context context, int maxColumns) {
		_row = new TableRow(context);
		_row.setPadding(10, 10, 10, 10);
		// Width is 96 plus the inherited measureTextWidth for the current column count, so it
		// follows the count set by the last grid constructed.
		TableRow.LayoutParams trparam = new TableRow.LayoutParams(
				96 + measureTextWidth(maxColumns),BUTTON_HEIGHT, 0.25f);
		int margin = 10;
		trparam.setMargins(margin, margin, margin, margin);
		View _view = new View(context);
		_view.setClickable(false);
		_row.setGravity(Gravity.CENTER_VERTICAL);
		_row.addView(_view, trparam);
		addView(_row);
		
		setClickable(false);

	}
}
