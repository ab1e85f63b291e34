/*
 * Contract shared by the trackers and the facade: setup from a config object, event tracking and
 * resume notice.
 */
package com.kp.analytics;

import android.content.Context;

import org.json.JSONObject;

public interface IAnalyse {

	void onCreate(Context context, JSONObject info);

	void track(String event);

	void trackEvent(String category, String action, String label, long value);

	void onResume(Context context);
}
