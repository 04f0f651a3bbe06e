package com.mellalin.itmarket;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.util.List;

//this class is supposed to use for the application grid
/**
 * Application: It is for visual use.
 */
public class Application {
	/**
	 * Action types set by initActionType; the trailing comments list the Content.ResourceType
	 * values that lead to each.
	 */
	public static final int ACTION_TYPE_LAUNCH_APP = 0;// Resource Type : 0, 1
	public static final int ACTION_TYPE_RETRIVE_APP = 1;// Resource Type : 0, 1
	public static final int ACTION_TYPE_VIEW_INTERNAL_LINK = 2;// Resource Type : 3
	public static final int ACTION_TYPE_VIEW_ENTERNAL_LINK = 3;// Resource Type : 2
	public static final int ACTION_TYPE_VIEW_OTHER_MIMETYPE = 4;// Resource Type : -1, 4,
															// 6
	public static final int ACTION_TYPE_UPDATE = 5;// Resource Type : 0, 1
	public static final int ACTION_TYPE_MEDIA = 6;// Resource Type : 5
	
	public static final int ACTION_TYPE_DEVICE = 7; //ResourceType : Device
	private int actionType;
	Content content;
	MyDeviceItem deviceItem;
	Bitmap _icon;
	CompositeButton _button;
	String _description;
	Context context;
	float _top_left = 0;
	float _top_right = 0;
	float _bottom_right = 0;
	float _bottom_left = 0;
	int _normalColor = 0;
	int _pressedColor = 0;
	private ComponentName compName;

	public ComponentName getCompName() {
		return compName;
	}

	/**
	 * Creates the button for a device item
	 * 
	 * @param context
	 * @param appHandler
	 *            the handler that can pipe messages
	 * @param item
	 *            the device shown by the button
	 */
	public Application(Context context, Handler appHandler, MyDeviceItem item) {
		this.deviceItem = item;
		this.context = context;
		// before the button is built, as CompositeButton reads the action's label
		actionType = ACTION_TYPE_DEVICE;
		_icon = item.getIcon(context);
		_button = CompositeButton.genreateDeviceBtn(context, _icon,
				new String[] { item.getDeviceName(), item.getDeviceType() }, appHandler, this);
		_description = item.getOSName();
	}

	/**
	 * A convinient ctor for the blank box in the table
	 * 
	 * @param context
	 */
	Application(Context context) {
		this(context, null, null, false);
	}

	/**
	 * 
	 * @param context
	 *            the context, it is used to lookup resources like string / etc.
	 * @param content
	 *            the ctor input
	 * @param appHandler
	 *            the handler that can pipe messages
	 */
	Application(Context context, Content content, Handler appHandler) {
		this(context, content, appHandler, false);
	}

	/**
	 * 
	 * @param context
	 * @param content
	 *            the content shown by the button, null for a blank box
	 * @param appHandler
	 * @param isClientSideStaticApp
	 *            when true, installable apps get the update action
	 */
	Application(Context context, Content content, Handler appHandler,
			boolean isClientSideStaticApp) {

		this.context = context;
		// deviceItem is always null here, since only the device constructor sets it, so a null
		// content always gives a blank button.
		if(content == null && deviceItem == null){
			this._button = CompositeButton.generateBlankBtn(context);			
		}else if(content != null){
			this.content = content;
			this.deviceItem = null;
			//init icon
			if (content.Icon != null) {
				// Icon holds Base64 text; if the bytes are not a decodable image, decodeByteArray
				// leaves _icon null.
				byte[] imageAsBytes = Base64.decode(content.Icon.getBytes(), Base64.DEFAULT);
				_icon = BitmapFactory
						.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			} else {
				// For a UNC share document with no icon, a thumbnail is fetched and stored back into
				// content.Icon, so a later Application built from the same Content decodes it
				// directly.
				if(content.ResourceType == ResourceType.UNCShareDoc){
					String iconstr;
					try {
						// The casts require the context to be an Activity on this path.
						iconstr = itmarketClient
								.createClient(
										LDSettings.GetServer((Activity) context))
								.GetThumbnail(
										LDSettings.GetUserName((Activity) context),
										LDSettings.GetPassword((Activity) context),
										content.ID);
						
						if(iconstr != null){
							content.Icon = iconstr;
							byte[] imageAsBytes = Base64.decode(content.Icon.getBytes(), Base64.DEFAULT);
							_icon = BitmapFactory
									.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
						}else{
							_icon = BitmapFactory.decodeResource(
									context.getResources(), R.drawable.ic_launcher);
						}
					} catch (LDFilePropertiesException e) {
						e.printStackTrace();
						_icon = BitmapFactory.decodeResource(
								context.getResources(), R.drawable.ic_launcher);
					}				
				}
			}

			// Must run before the button is built, because CompositeButton receives actionType.
			initActionType(isClientSideStaticApp);
			
			//init buttonview
			
			String[] names = {content.Name , getPublisher()};
			_button= new CompositeButton(context, _icon, names, appHandler, actionType, this, true);
			//init description
			_description = content.Description;
		}
	}

	/**
	 * Fill the actionType according the ResourceType and isClientSideStaticApp
	 * 
	 * @param isClientSideStaticApp
	 *            when true, installable apps get the update action
	 */
	private void initActionType(boolean isClientSideStaticApp) {
 
		// An unlisted ResourceType leaves actionType at its default 0, which is
		// ACTION_TYPE_LAUNCH_APP.
		switch (content.ResourceType) {
		case ResourceType.AppStore:
		case ResourceType.Enterprise:
			// Static client-side apps always get the update action, whether installed or not, and
			// compName stays null.
			if (isClientSideStaticApp) {
				actionType = ACTION_TYPE_UPDATE;
				break;
			}
			// launch the app if it is installed, otherwise install it
			if (tryFindAppInLocal()) {
				actionType = ACTION_TYPE_LAUNCH_APP;
			} else {
				actionType = ACTION_TYPE_RETRIVE_APP;
			}
			break;

		case ResourceType.URLExternal:
			actionType = ACTION_TYPE_VIEW_ENTERNAL_LINK;
			break;

		case ResourceType.URLInternal:
			actionType = ACTION_TYPE_VIEW_INTERNAL_LINK;
			break;

		case ResourceType.Unknown:
		case ResourceType.Document:
		case ResourceType.UNCShareDoc:
			actionType = ACTION_TYPE_VIEW_OTHER_MIMETYPE;
			break;
		case ResourceType.Media:
			actionType = ACTION_TYPE_MEDIA;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks for an installed launcher activity whose package matches, first by the Url's id value
	 * and then by content.Identifier. The first match sets compName.
	 */
	private boolean tryFindAppInLocal() {
		Intent appIntent = new Intent(Intent.ACTION_MAIN, null);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> apps = manager.queryIntentActivities(appIntent, 0);
		// Requires "?id=" after position 0. For example, "details?id=com.example.app" yields
		// "com.example.app", which is everything after the marker.
		if (content.Url != null && content.Url.indexOf("?id=") > 0) {
			String identifier = content.Url.substring(content.Url.indexOf("?id=") + 4);

			for (int i = 0; i < apps.size(); i++) {
				ResolveInfo ri = apps.get(i);
				String AndroidPackageName=ri.activityInfo.applicationInfo.packageName;
				if (AndroidPackageName.equals(identifier)) {
					compName = new ComponentName(AndroidPackageName, ri.activityInfo.name);
					return true;
				}
			}
		}
		if(content.Identifier!=null){
			for (int i = 0; i < apps.size(); i++) {
				ResolveInfo ri = apps.get(i);
				String AndroidPackageName=ri.activityInfo.applicationInfo.packageName;
				if (AndroidPackageName.equals(content.Identifier)) {
					compName = new ComponentName(AndroidPackageName, ri.activityInfo.name);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Radii are applied in the order top-left, top-right, bottom-right, bottom-left; they take
	 * effect on the next setBackground.
	 */
	public void setCorners(float top_left, float top_right, float bottom_right,
			float bottom_left) {
		_top_left = top_left;
		_top_right = top_right;
		_bottom_right = bottom_right;
		_bottom_left = bottom_left;

	}

	public void setColors(int normalColor, int pressedColor) {
		_normalColor = normalColor;
		_pressedColor = pressedColor;
	}

	/**
	 * Reads the corner and color fields, so setCorners and setColors must come first.
	 */
	public void setBackground() {
		StateListDrawable sld = new StateListDrawable();

		int state_pressed = android.R.attr.state_pressed;
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(_pressedColor);
		// Each corner takes an x and a y radius, hence every value appears twice.
		gd.setCornerRadii(new float[] { _top_left, _top_left, _top_right,
				_top_right, _bottom_right, _bottom_right, _bottom_left,
				_bottom_left });
		gd.setStroke(2, Color.TRANSPARENT);

		GradientDrawable gn = new GradientDrawable();
		gn.setColor(_normalColor);
		gn.setCornerRadii(new float[] { _top_left, _top_left, _top_right,
				_top_right, _bottom_right, _bottom_right, _bottom_left,
				_bottom_left });
		gn.setStroke(2, Color.TRANSPARENT);

		// The pressed state is added first because StateListDrawable uses the first matching
		// entry; -state_pressed matches whenever the button is not pressed.
		sld.addState(new int[] { state_pressed }, gd);
		sld.addState(new int[] { -state_pressed }, gn);
		_button.setBackgroundDrawable(sld);
	}

	/**
	 * A view-model related method, just return a statically correct label when
	 * app is initialized.
	 * 
	 * @return the label for buttonview, like "install" or "launch" or "online
	 *         only" or something else.
	 */
	public String initAppView() {
		String label_msg = null;
		switch (actionType) {
		case ACTION_TYPE_LAUNCH_APP:
			label_msg = context.getString(R.string.Detail_Launch);
			break;

		case ACTION_TYPE_RETRIVE_APP:
			label_msg = context.getString(R.string.Detail_Install);
			break;

		case ACTION_TYPE_UPDATE:
			label_msg = context.getString(R.string.action_update);
			break;
			
		case ACTION_TYPE_DEVICE:
			label_msg = context.getString(R.string.Detail_Map);
			break;
			
		case ACTION_TYPE_VIEW_OTHER_MIMETYPE:
			// Only content-backed buttons reach this type, so content is non-null here.
			if (!content.isOnlineDocument())
				label_msg = context.getString(R.string.Detail_View);
			else
				label_msg = context.getString(R.string.Mark_Online_Only);

			break;
			
		case ACTION_TYPE_MEDIA:
		case ACTION_TYPE_VIEW_ENTERNAL_LINK:
		case ACTION_TYPE_VIEW_INTERNAL_LINK:
			label_msg = context.getString(R.string.Detail_View);
			break;

		default:
			break;
		}

		return label_msg;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		_button.setOnClickListener(listener);
	}

	// for get Apk or IPA
	public String getInstallUrl() {
		return content.Url;
	}

	public View getView() {
		return _button;
	}

	public TextView getTextView() {
		return _button._btnView;
	}

	public Bitmap getIcon() {
		return _icon;
	}

	/**
	 * Getters that read content throw on device and blank buttons, whose content is null.
	 */
	public String getName() {
		return content.Name;
	}

	public String getResourceType() {
		return ResourceType.Get(content.ResourceType);
	}

	public int getActionType() {
		return actionType;
	}

	public String getVersion() {
		return content.Version;
	}

	public String getPublisher() {
		// An empty publisher becomes a single space, so the second label line is never empty.
		return (content.Publisher.length() > 0) ? content.Publisher : " ";
	}
	
	public boolean DocumentNeedStore(){
		return content.DocumentNeedStore();
	}
}
