/*
 * Builds one titled grid of Application buttons inside a given LinearLayout and fills it row by
 * row. The constructor picks the column count, then nests a frame, an outer table holding an
 * optional title row and a grid row, and an inner table whose rows receive the buttons.
 * AddApplication appends each button to the current row and opens a new row once the column count
 * is reached. The list helpers wrap devices or contents into Application objects first. A click
 * listener set beforehand is attached to each button added after it.
 */
package com.mellalin.itmarket;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplicationGrid {

	/**
	 * Every added Application in insertion order; AddApplication uses positions in this list to
	 * find the buttons of a completed row.
	 */
	List<Application> _applications;
	/**
	 * Both states use the same grey, so pressing a normal button shows no color change.
	 */
	private final static int NORMAL_COLOR = 0xFFC0C0C0;
	private final static int PRESSED_COLOR = 0xFFC0C0C0;
	private final static int TRANSPARENT_COLOR = 0x707C8740;

	FrameLayout _parentFrameLayout;
	LinearLayout _parentLinearLayout;
	TableLayout _table;
	TableRow _currentRow;
	/**
	 * Number of buttons in the current row; reset to 0 when a new row starts.
	 */
	int _columnIndex = 0;
	TableLayout _topTable;
	TableRow _titleRow;
	TableRow _gridRow;
	FrameLayout _titleFrame;
	FrameLayout _gridFrame;
	TextView _titleView;
	/**
	 * Number of rows in the inner table, 1 after construction; together with _maxColumns it gives
	 * the list index of the current row's first button.
	 */
	int _numRows = 0;
    String tag = "ApplicationGrid";
    View.OnClickListener _listener;
    
    /**
     * Only affects buttons added after this call; buttons already added keep whatever listener
     * they had.
     */
    public void setOnClickListener(View.OnClickListener listener) {
		_listener = listener;
	}
    
	/**
	 * Sets the total number of columns to use for all application grids
	 */
	
	private static int _maxColumns = 4;
	
	/**
	 * Ignores values below 1, keeping the previous count. The count is static, so constructing any
	 * grid changes it for every other grid and for blank buttons too.
	 */
	private void SetmaxColumns(int maxColumns)
	{
		if(maxColumns > 0)
		{
			_maxColumns = maxColumns;
		}
	}
	
	public static int getMaxColums()
	{
		return _maxColumns;
	}


	/**
	 * Associates an ApplicationGrid with a specific LinearLayout
	 * 
	 * @param parent
	 *            The parent layout of the grid
	 * @param title
	 *            The title of the grid
	 */
	ApplicationGrid(LinearLayout parent, String title) {
		
		// Small devices get 1 column, landscape gets 4, and portrait gets 3.
		// Any other orientation keeps the previous value.
		if (DeviceTypeManager.getInstance().isSmallDevice())
		{
			SetmaxColumns(1);
		}
		else
		{
			if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				SetmaxColumns(4);
			}
			else if(parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				SetmaxColumns(3);
			}
		}
		
		// Checked after the orientation rules, so a small tablet gets 2 columns in either
		// orientation, overriding any value set above.
		if(DeviceTypeManager.getInstance().isSmallTablet())
		{
			SetmaxColumns(2);
		}


		_applications = new ArrayList<Application>(); // create empty list
		_parentLinearLayout = new LinearLayout(parent.getContext());
		
		// The title is used as the tag only on larger devices; small devices leave this layout
		// untagged.
		if(!DeviceTypeManager.getInstance().isSmallDevice())
		{
			_parentLinearLayout.setTag(title);
		}
		
		parent.addView(_parentLinearLayout);
		_parentFrameLayout = new FrameLayout(parent.getContext());
		ViewGroup.LayoutParams pfll = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		_parentFrameLayout.setLayoutParams(pfll);
		_parentLinearLayout.addView(_parentFrameLayout);

		// create the parent table
		LayoutInflater factory = LayoutInflater.from(parent.getContext());
		_topTable = (TableLayout) factory.inflate(R.layout.appgrid_layout, null);
		_topTable = new TableLayout(_parentFrameLayout.getContext());
		// Small devices get no side padding, with 15 on top and 25 at the bottom; other devices
		// get 25 on every side.
		if(DeviceTypeManager.getInstance().isSmallDevice())
		{
			_topTable.setPadding(0, 15, 0, 25);
		}
		else
		{
			_topTable.setPadding(25, 25, 25, 25);
		}
		_topTable.setStretchAllColumns(false);
		_topTable.setShrinkAllColumns(false);
		_parentFrameLayout.addView(_topTable);
		
		// Small devices get only the grid row, so _titleRow, _titleFrame and _titleView stay null
		// and no title is shown.
		if(DeviceTypeManager.getInstance().isSmallDevice())
		{
			_gridRow = new TableRow(_parentFrameLayout.getContext());
			_gridFrame = new FrameLayout(_parentFrameLayout.getContext());

			ViewGroup.LayoutParams gola = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			_gridRow.setLayoutParams(gola);
			_gridRow.addView(_gridFrame);
			_topTable.addView(_gridRow);
		}
		else
		{
			// create the switching views

			_titleRow = new TableRow(_parentFrameLayout.getContext());
			_gridRow = new TableRow(_parentFrameLayout.getContext());
	
			_titleFrame = new FrameLayout(_parentFrameLayout.getContext());
			_gridFrame = new FrameLayout(_parentFrameLayout.getContext());


			_titleRow.addView(_titleFrame);
			_gridRow.addView(_gridFrame);


			// add the views
			_topTable.addView(_titleRow);
			_topTable.addView(_gridRow);

			// create the views
			_titleView = new TextView(_titleFrame.getContext());
			_titleView.setText(title);
			_titleView.setTextSize(25);
			_titleView.setTypeface(null, Typeface.BOLD);
			_titleView.setTextColor(Color.WHITE);
			_titleFrame.setPadding(0, 10, 0, 10);
			_titleFrame.addView(_titleView);

		}

		// add the table holding the application rows
		_table = new TableLayout(_gridFrame.getContext());
		_table.setId(R.id.TableLayoutAppGrid);
		TableLayout.LayoutParams tll = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		_table.setLayoutParams(tll);
		_table.setStretchAllColumns(false);
		_table.setShrinkAllColumns(false);
		_gridFrame.addView(_table);

		// add the grid row
		_currentRow = new TableRow(_gridFrame.getContext());

		TableRow.LayoutParams trll = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		_currentRow.setLayoutParams(trll);
		_table.addView(_currentRow);
		
		// Counts the empty row just added, so the first full-row check in AddApplication computes
		// index 0.
		_numRows = 1;

	}

	public int numberOfApplications() {
		return _applications.size();
	}

	/**
	 * Adds a button for each device to this grid
	 * 
	 * @param context
	 * @param handler
	 * @param myDevices
	 *            the devices to add, may be null
	 */
	public void AddDeviceApplication(Context context, Handler handler,
			List<MyDeviceItem> myDevices) {
		
		// A null list adds nothing.
		if(myDevices!=null)
		{
			Iterator<MyDeviceItem> item = myDevices.iterator();
			while (item.hasNext()) {
				MyDeviceItem deviceItem = item.next();
			    Application app = new Application(context,handler,deviceItem);
				AddApplication(app, false);
			}
		}
	}
	
	
	
	/**
	 * Each Content becomes an Application through the three-argument constructor, so app-store and
	 * enterprise items get launch or install rather than update, and all are added as non-blank.
	 */
	public void AddApplication(List<Content> ListContent, Context context,
			Handler handler) {
		Iterator<Content> itr = ListContent.iterator();
		while (itr.hasNext()) {
			Content element = itr.next();
			AddApplication(new Application(context, element, handler), false);
		}
	}

	/**
	 * Adds an Application to this grid
	 * 
	 * @param application
	 * 
	 * @param isBlank
	 *            Pass true to give the application the transparent colors
	 */
	public void AddApplication(Application application, boolean isBlank) {
		_applications.add(application);
		// Example with 3 columns: adding the 4th app finds _columnIndex 3 and _numRows 1, so
		// currentIndex is 0 and apps 0 to 2 get their backgrounds reapplied before row 2 is
		// created. The new app is already in the list at this point.
		if (_columnIndex >= _maxColumns) // the row is full, start a new one
		{
			int currentIndex = (_numRows - 1) * _maxColumns;
			for (int i = 0; i < _maxColumns; i++) {
				
				Application app = _applications.get(currentIndex + i);				
				app.setBackground();
			}
			_columnIndex = 0;
			_currentRow = new TableRow(_parentFrameLayout.getContext());
            TableLayout.LayoutParams trll = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			
			_currentRow.setLayoutParams(trll);
			_table.addView(_currentRow);
			_numRows++;
		}
		if(_listener != null)
			application.setOnClickListener(_listener);
		if(isBlank)
		{
			application.setColors(TRANSPARENT_COLOR,TRANSPARENT_COLOR);
		}
		else
		{
			application.setColors(NORMAL_COLOR,PRESSED_COLOR);
		}
		// Must follow setColors, since setBackground builds its drawables from the colors and
		// corner radii stored at that moment.
		application.setBackground();
		
		View appView =  application.getView(); 

		_currentRow.addView(appView);
		_columnIndex++;
	}

	/**
	 * Removes the outer table, hiding the title and every button, while the grid's own layouts
	 * stay attached to the parent.
	 */
	public void ZeroApplication() {
		_parentFrameLayout.removeView(_topTable);
	}

}
