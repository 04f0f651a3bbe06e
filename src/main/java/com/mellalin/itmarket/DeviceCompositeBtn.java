package com.mellalin.itmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

public class DeviceCompositeBtn extends CompositeButton {

	/**
	 * Uses the device action and adds no clickable label.
	 */
	protected DeviceCompositeBtn(Context context, Bitmap bitmap,
			String[] names, Handler appHandler, Application application) {
		super(context, bitmap, names, appHandler,
				Application.ACTION_TYPE_DEVICE, application,false);
	}

}
