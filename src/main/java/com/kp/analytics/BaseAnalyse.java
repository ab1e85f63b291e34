/*
 * Base tracker that reads the configured key and logs each call; the subclasses call super first
 * and then do their own sending.
 */
package com.kp.analytics;

import android.content.Context;

import com.android.sdk.SdkLogger;

import org.json.JSONObject;

public class BaseAnalyse implements IAnalyse {

	protected String key;

	@Override
	public void onCreate(Context context, JSONObject info) {
		// An absent key gives null, which the subclasses test to skip their setup.
		key = info.optString("key", null);
		if (key == null) {
			SdkLogger.log(getClass().getSimpleName() + " onCreate failure! key is null!");
		} else {
			SdkLogger.log(getClass().getSimpleName() + " onCreate");
		}
	}

	@Override
	public void track(String event) {
		SdkLogger.log(getClass().getSimpleName() + " track: " + event);
	}

	@Override
	public void trackEvent(String category, String action, String label, long value) {
		SdkLogger.log(String.format("%s track: [%s] [%s] [%s] value=%d", getClass().getSimpleName(), category, action, label, value));
	}

	@Override
	public void onResume(Context context) {
		SdkLogger.log(getClass().getSimpleName() + " onResume");
	}
}
