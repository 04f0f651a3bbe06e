package com.mellalin.itmarket;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

// MultiTextView is a list of TableRow items, each holding a single TextView,
// so that one view item can show several lines.
public class MultiTextView extends TableLayout 
{
	/**
	 * Builds one row per string, in array order. An empty array gives an empty table.
	 */
	MultiTextView(Context c, String[] strings)
	{
		super(c);
		for(int i = 0; i < strings.length; i++)
		{
			TableRow tr = new TableRow(c);
			TextView tv = new TextView(c);
			tv.setText(strings[i]);
			tr.addView(tv);
			addView(tr);
		}
	}
	
	public void setTextSize(float[] sizes)
	{
		// If the array is shorter than the row count, no row changes at all. Extra values beyond
		// the row count are ignored.
		if (sizes.length < this.getChildCount())
			// Not enough size values.
			return;
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			// Each child is a TableRow, which contains the TextView.
			TableRow tr = (TableRow)this.getChildAt(i);
			// The cast assumes every row holds its TextView first, as the constructor builds it.
			TextView tv = (TextView) tr.getChildAt(0);
			tv.setTextSize(sizes[i]);			
		}
	}
	
	/**
	 * The unit is a TypedValue unit constant. The overload without a unit uses scaled pixels.
	 */
	public void setTextSize(int unit, float[] sizes)
	{
		if (sizes.length < this.getChildCount())
			// Not enough size values.
			return;
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			// Each child is a TableRow, which contains the TextView.
			TableRow tr = (TableRow)this.getChildAt(i);
			TextView tv = (TextView) tr.getChildAt(0);
			tv.setTextSize(unit, sizes[i]);			
		}
	}
	
	/**
	 * Colors are packed ARGB ints.
	 */
	public void setTextColor(int[] colors)
	{
		if (colors.length < this.getChildCount())
			// Not enough color values.
			return;
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			// Each child is a TableRow, which contains the TextView.
			TableRow tr = (TableRow)this.getChildAt(i);
			TextView tv = (TextView) tr.getChildAt(0);
			tv.setTextColor(colors[i]);			
		}
	}
	
	public void setText(String[] strings)
	{
		if (strings.length < this.getChildCount())
			// Not enough string values.
			return;
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			// Each child is a TableRow, which contains the TextView.
			TableRow tr = (TableRow)this.getChildAt(i);
			TextView tv = (TextView) tr.getChildAt(0);
			tv.setText(strings[i]);			
		}
	}
}
