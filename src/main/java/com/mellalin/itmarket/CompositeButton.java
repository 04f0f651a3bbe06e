/*
 * Builds a cell for an Application: one table row holding its bitmap on a non-clickable image
 * button and a MultiTextView of its names, which can also hold a rounded label button. Sizes come
 * from the screen width, the density and ApplicationGrid's column count, with a small-device
 * branch for both button size and fonts. Clicking the label shows an unavailable-resource dialog
 * for online-only content, and otherwise posts the action type and the Application to the handler.
 * The static factories return the DeviceCompositeBtn and BlankCompositeBtn subclasses.
 */
package com.mellalin.itmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CompositeButton extends TableLayout {

	ImageButton _button = null;

	MultiTextView _textView = null;

	public TextView _btnView = null;

	TableRow _row = null;

	boolean istextViewClicked = false;
	/** this var is used to keep the origin object reference,
	 * as the object may be not appeared in screen till requirement,
	 * so keep it incase we have to get it back then use or only check.
	 * */
	Object _reference;
	/**
	 * Button size in pixels before scaling; measureTextWidth also subtracts it.
	 */
	protected static final int BUTTON_HEIGHT = 79;

	protected static final int BUTTON_WIDTH = 79;
	
	protected static final int PADDING_WIDTH = 50;
	
	/**
	 * Shared by all instances and recomputed by each constructor from the current screen width and
	 * column count.
	 */
	protected static  int TEXT_WIDTH = 0;
	
	protected static final int FONT_SIZE = 14;
	
	/**
	 * Base font sizes with the density added to them; density 2.0 turns the phone sizes 10 and 8
	 * into 12 and 10.
	 */
	protected static final int PHONE_DEFAULT_FONT_SIZE_LARGE = 10;
	
	protected static final int PHONE_DEFAULT_FONT_SIZE_SMALL = 8;
	
	protected static final int PAD_DEFAULT_FONT_SIZE_LARGE = 8;
	
	protected static final int PAD_DEFAULT_FONT_SIZE_SMALL = 7;
	
	String tag = "CompositeButton";
	
	/**
	 * Receives the click messages; when it is null, clicks post nothing.
	 */
	private Handler appHandler;

	protected CompositeButton(Context context) {
		super(context);

	}

	/**
	 *  Any code process ImageBtn's logic should be implemented here.
	 */
	protected CompositeButton(Context context, Bitmap bitmap, String[] names,
			Handler appHandler, final int actionType, final Application application,boolean needBtnView) {
		super(context);
		

		DisplayMetrics metrics = DeviceTypeManager.getInstance().getmetrics();
		Paint p = new Paint();
		// initAppView supplies the text shown on the rounded label button.
		String btnText = application.initAppView();
		int width = (int) p.measureText(btnText);
		int fontSize = (int) (width*FONT_SIZE*metrics.density/10f);
		
		_reference = application;
		this.appHandler = appHandler;
		// Fixed size for this tlb row.
		
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int widthScreen = display.getWidth();
		int heightButton = BUTTON_HEIGHT;
		int widthButton = BUTTON_WIDTH;
		int margin = 10;
		int padding = 10;
		// On small devices at least 500 px wide, the square button is scaled by density over 1.5:
		// density 2.0 gives 79 * 2 / 1.5 = 105.3, truncated to 105.
		if(DeviceTypeManager.getInstance().isSmallDevice() && widthScreen >= 500)
		{
			heightButton = (int) (BUTTON_HEIGHT*metrics.density/1.5);
			widthButton = heightButton;
		}
		
		// Image and label both get a weight of 1 and 10 px margins on every side.
		TableRow.LayoutParams llBtnParams = new TableRow.LayoutParams(widthButton,
				heightButton, 1.0f);
		TableRow.LayoutParams llBtnViewParams = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		llBtnParams.setMargins(margin,margin,margin,margin);
		
		llBtnViewParams.setMargins(margin,margin,margin,margin);
	
		_row = new TableRow(context);
		_row.setPadding(padding, padding, padding, padding);
		_row.setLayoutParams(new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, heightButton, 1.0f));
		_button = new ImageButton(context);
		BitmapDrawable drawableBitmap = new BitmapDrawable(bitmap);
		_button.setBackgroundDrawable(drawableBitmap);
		// The image is for display only; taps go to the label and to this layout, which is made
		// clickable below.
		_button.setClickable(false);

		_btnView = new TextView(context);
		_btnView.setBackgroundResource(R.drawable.roundbutton);
		_btnView.setGravity(Gravity.CENTER);
		_btnView.setText(btnText);
		_btnView.setHighlightColor(this.getResources().getColor(
				R.color.highlightedColor));
		_btnView.setMinHeight(36);
		_btnView.setMinWidth(90);
		
		// Each new button recomputes the shared width before its own text column is sized with it.
		TEXT_WIDTH = measureTextWidth(ApplicationGrid.getMaxColums());
			
		TableRow.LayoutParams tvParams = new TableRow.LayoutParams(
				TEXT_WIDTH,heightButton, 1.0f);
		tvParams.setMargins(margin,margin,margin,margin);
		_textView = new MultiTextView(context, names);
		_textView.setGravity(Gravity.LEFT);
		int[] textColor = { Color.BLACK, Color.BLACK };
		_textView.setTextColor(textColor);
		float size = metrics.density;
		// Phones use dip units explicitly; other devices use the default unit of setTextSize.
		if(DeviceTypeManager.getInstance().isSmallDevice())
		{
			_textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, new float[]{PHONE_DEFAULT_FONT_SIZE_LARGE+size,PHONE_DEFAULT_FONT_SIZE_SMALL+size});
			_btnView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (PHONE_DEFAULT_FONT_SIZE_SMALL+size));
		}
		else
		{
			_textView.setTextSize(new float[]{PAD_DEFAULT_FONT_SIZE_LARGE+size,PAD_DEFAULT_FONT_SIZE_SMALL+size});
			_btnView.setTextSize((PAD_DEFAULT_FONT_SIZE_SMALL+size));
		}
		_row.setGravity(Gravity.LEFT);

		_btnView.setClickable(true);
		_btnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Online-only content cannot be opened here, so a dialog says so and no message is
				// sent.
				if(application.content.isOnlineOnly())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					builder.setMessage(v.getContext().getString(R.string.Remote_Resource_Unavailable))
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(v.getContext().getString(R.string.MyMellalin))							
							.setPositiveButton(
									v.getContext().getString(R.string.Ask_update_doc_ok_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					sendMessage(actionType, application);
					// The label colour follows the pressed state at click time: black while
					// pressed, white otherwise.
					if (v.isPressed()) {
						Log.i(tag, String.format("setOnClickListener is isPressed"));
						((TextView) v).setTextColor(Color.BLACK);
					} else {
						Log.i(tag, String.format("setOnClickListener is not isPressed"));
						((TextView) v).setTextColor(Color.WHITE);
					}
				}
			}
		});

		// The label is added only when asked for; DeviceCompositeBtn passes false, so device
		// buttons show only the image and the names.
		if (needBtnView) {
			_btnView.setTextColor(Color.WHITE);
			_textView.addView(_btnView, llBtnViewParams);
		}
		_row.addView(_button, llBtnParams);

		_row.addView(_textView, tvParams);
		
		this.addView(_row);
		this.setClickable(true);
		// A weight sum of zero or less makes the layout use the sum of its children's weights.
		this.setWeightSum(0.0f);
	}
	
	/**
	 * Creates a DeviceCompositeBtn, which posts Application.ACTION_TYPE_DEVICE and has no label
	 * button.
	 */
	public static CompositeButton genreateDeviceBtn(Context context, Bitmap bitmap, String[] names,
			Handler appHandler, final Application application)
	{
		return new DeviceCompositeBtn(context,bitmap,names,appHandler,application);
	}
	
	/**
	 * Posts a message whose what is the action type and whose obj is the Application; does nothing
	 * without a handler.
	 */
	private  void sendMessage(int actionType, final Application application) {
		if (this.appHandler != null) {
			Message msg = appHandler.obtainMessage(actionType);
			msg.obj = application;
			this.appHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Width left for the text column: screen width less the side padding (50 px, or 0 on small
	 * devices), divided by the column count, minus the 79 px button and 64 px more. Example: 1280
	 * px, not small, 3 columns: (1280 - 50) / 3 = 410, and 410 - 79 - 64 = 267.
	 */
	protected  int measureTextWidth( int maxColumns){
		DisplayMetrics metrics=new DisplayMetrics();
		WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int padding = DeviceTypeManager.getInstance().isSmallDevice()?0:PADDING_WIDTH;//for small screen device will have no padding
		int titleWidth =  (w- padding)/maxColumns-BUTTON_WIDTH;
		return titleWidth-64;
	}
	
	/**
	 * Returns the Application given to the constructor, or null for buttons built from the context
	 * alone.
	 */
	public Object getReference(){
		return _reference;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}
	
	/**
	 * Returns a BlankCompositeBtn for the given context.
	 */
	public static CompositeButton generateBlankBtn(Context context){
		return new BlankCompositeBtn(context);
	}
}
