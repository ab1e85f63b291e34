/*
 * Fans analytics calls out to trackers built from config. init creates one IAnalyse per config
 * object by reflection, and track, trackEvent and onResume forward to each tracker in list order.
 * One shared instance is used through getInstance; until init gets a non-null config the list is
 * null and the calls do nothing.
 */
package com.kp.analytics;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyseFacade implements IAnalyse {

	protected ArrayList<IAnalyse> analysers;

	public void init(Context context, JSONArray config) {
		if (config != null) {
			// Each non-null config replaces the list, dropping the trackers from an earlier init.
			analysers = new ArrayList<>();
			for (int i = 0; i < config.length(); i++) {
				JSONObject obj = config.optJSONObject(i);
				if (obj == null) continue;

				try {
					// 反射获取实例
					final Class<? extends IAnalyse> aClass = Class.forName(String.format("com.kp.analytics.%sAnalyse", obj.optString("api"))).asSubclass(IAnalyse.class);
					if (aClass != null) {
						IAnalyse analyse = aClass.newInstance();
						analyse.onCreate(context, obj);
						analysers.add(analyse);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static final AnalyseFacade instance = new AnalyseFacade();

	public static AnalyseFacade getInstance() {
		return instance;
	}

	private AnalyseFacade() {
	}

	@Override
	public void onCreate(Context context, JSONObject info) {
		// NO USE
	}

	@Override
	public void track(String event) {
		if (analysers != null && analysers.size() > 0) {
			for (IAnalyse analyse : analysers) {
				analyse.track(event);
			}
		}
	}

	@Override
	public void trackEvent(String category, String action, String label, long value) {
		if (analysers != null && analysers.size() > 0) {
			for (IAnalyse analyse : analysers) {
				analyse.trackEvent(category, action, label, value);
			}
		}
	}

	@Override
	public void onResume(Context context) {
		if (analysers != null && analysers.size() > 0) {
			for (IAnalyse analyse : analysers) {
				analyse.onResume(context);
			}
		}
	}
}
