/*
 * Sends events to the Facebook SDK once the callback passed to j.a has set facebookTracker; until
 * then calls only log. onResume also records each resumed activity as an event. While no referrer
 * is stored, it requests data from a_2.a, saves the referrer part and reports it through the
 * facade and PromoReferrer.
 */
package com.kp.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.sdk.KeyValueStore;
import com.android.sdk.SdkLogger;
import com.facebook.a.g;
import com.facebook.applinks.a_2;
import com.facebook.j;
import com.facebook.s;
import com.kp.promo.PromoReferrer;

import org.json.JSONObject;

public class facebookAnalyse extends BaseAnalyse {

	private static final String INSTALL_REFERRER = "com.facebook.vending.INSTALL_REFERRER";

	private g facebookTracker;
	private boolean installReferrerHandled;

	@Override
	public void onCreate(Context context, JSONObject info) {
		super.onCreate(context, info);
		// Without a key nothing is set up, so facebookTracker stays null and every later call only
		// logs.
		if (key == null) return;

		j.b(true);
		if (SdkLogger.isEnabled()) {
			j.a(true);
			j.a(s.APP_EVENTS);
		}

		j.a(context, new j.a_2() {
			@Override
			public void a() {
				SdkLogger.log("Tracker#fb inited");
				facebookTracker = g.b(context, key);
			}
		});
	}

	@Override
	public void track(String event) {
		super.track(event);
		if (facebookTracker == null) return;
		try {
			facebookTracker.a(event);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trackEvent(String category, String action, String label, long value) {
		super.trackEvent(category, action, label, value);
		if (facebookTracker == null) return;
		try {
			Bundle bundle = new Bundle();
			if (action != null && action.length() > 0) {
				bundle.putString("action", action);
			}
			if (label != null && label.length() > 0) {
				bundle.putString("label", label);
			}
			// A value of zero or less goes through the call without a value, so 0 is never sent as
			// an amount.
			if (value <= 0) {
				facebookTracker.a(category, bundle);
			} else {
				facebookTracker.a(category, value, bundle);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		if (context instanceof Activity) {
			track(context.getClass().getCanonicalName());
		}
		// The flag is set inside the callback, so resumes that happen before it answers can send
		// the request again.
		if (installReferrerHandled) return;

		if (!KeyValueStore.getInstance().hasEntry(INSTALL_REFERRER)) {
			final Context appContext = context.getApplicationContext();
			a_2.a(context, new a_2.a_3() {
				@Override
				public void a(a_2 appLinkData) {
					installReferrerHandled = true;
					if (appLinkData != null) {
						String referrer = appLinkData.a().toString();
						// Keeps the text after the first '&', e.g. "a=1&b=2" gives "b=2"; with no
						// '&', indexOf gives -1 and the whole string is kept.
						referrer = referrer.substring(referrer.indexOf("&") + 1);

						KeyValueStore.getInstance().put(INSTALL_REFERRER, (Object) referrer);
						// Going through the facade sends this event to every loaded tracker, this
						// one included.
						AnalyseFacade.getInstance().trackEvent("fb_install_referrer", referrer, null, 0);
						PromoReferrer.report(appContext);
					}
				}
			});
		}
	}

}
