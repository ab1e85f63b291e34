/*
 * Sends events and screen views to a Google Analytics tracker made from the configured key, and
 * installs an uncaught-exception reporter on that tracker. track sends a bare category, and
 * trackEvent adds action, label and value only when they are present. onResume sends a screen view
 * named after each resumed activity.
 */
package com.kp.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class googleAnalyse extends BaseAnalyse {

	private Tracker tracker;

	@Override
	public void onCreate(Context context, JSONObject info) {
		super.onCreate(context, info);
		if (key == null) return;

		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		tracker = ga.newTracker(key);
		// Built-in exception reporting is turned off because the custom reporter below is
		// installed instead.
		tracker.enableExceptionReporting(false);
		tracker.enableAutoActivityTracking(true);

		// The reporter receives the current default handler before it replaces it, so it wraps
		// that handler rather than dropping it.
		ExceptionReporter exceptionReporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), context);
		exceptionReporter.setExceptionParser(new ExceptionParser() {
			@Override
			public String getDescription(String threadName, Throwable e) {
				// The description holds the thread name and the full stack trace, e.g. "Thread:
				// main" followed by the stack lines.
				return "Thread: " + threadName + "\nstack: " + Log.getStackTraceString(e);
			}
		});

		Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
	}

	@Override
	public void track(String event) {
		super.track(event);
		if (tracker == null) return;
		try {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(event);
			tracker.send(eventBuilder.build());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trackEvent(String category, String action, String label, long value) {
		super.trackEvent(category, action, label, value);
		if (tracker == null) return;
		try {
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
			eventBuilder.setCategory(category);
			if (action != null && action.length() > 0) {
				eventBuilder.setAction(action);
			}
			if (label != null && label.length() > 0) {
				eventBuilder.setLabel(label);
			}
			// Only positive values are sent; a value of zero or less leaves the field unset.
			if (value > 0) {
				eventBuilder.setValue(value);
			}
			tracker.send(eventBuilder.build());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		if (context instanceof Activity) {
			// Only activities get a screen view, and nothing is sent without a tracker.
			if (tracker == null) return;
			try {
				HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
				// The screen name is set on the tracker itself, so it also applies to hits sent
				// after this one.
				tracker.setScreenName(context.getClass().getCanonicalName());
				tracker.send(screenViewBuilder.build());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
