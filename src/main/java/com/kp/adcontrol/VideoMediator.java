/*
 * Mediator for video adapters that logs each show request with its placement before the normal
 * mediated show.
 */
package com.kp.adcontrol;

import com.android.client.AdListener;
import com.android.sdk.SdkLogger;

public class VideoMediator extends AdMediator {

	@Override
	public void show(AdListener listener) {
		SdkLogger.log("show video at : " + placement);
		super.show(listener);
	}

	@Override
	protected String getClassSuffix() {
		return "Video";
	}
}
