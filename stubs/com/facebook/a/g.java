// Stand-in for the Facebook SDK (not the real SDK), under the name facebookAnalyse imports: the
// app event logger. Events reach no server; each is written as one log line.
package com.facebook.a;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class g {

	private final String appId;

	private g(String appId) {
		this.appId = appId;
	}

	public static g b(Context context, String appId) {
		return new g(appId);
	}

	public void a(String eventName) {
		Log.i("FacebookAppEvents", appId + " event: " + eventName);
	}

	public void a(String eventName, Bundle parameters) {
		Log.i("FacebookAppEvents", appId + " event: " + eventName + " " + parameters);
	}

	public void a(String eventName, double valueToSum, Bundle parameters) {
		Log.i("FacebookAppEvents", appId + " event: " + eventName + " value=" + valueToSum + " " + parameters);
	}
}
