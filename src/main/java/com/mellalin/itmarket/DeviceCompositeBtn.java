package com.mellalin.itmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

public class DeviceCompositeBtn extends CompositeButton {

	/**
	 * Uses action type 7 and adds no clickable label.
	 */
	protected DeviceCompositeBtn(Context context, Bitmap bitmap,
			String[] names, Handler appHandler, Application application) {
		// 7: device action message
		super(context, bitmap, names, appHandler,
				7, application,false);
	}

}
