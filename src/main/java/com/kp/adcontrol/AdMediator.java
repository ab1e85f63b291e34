/*
 * Mediates one ad placement across several network adapters: init reads the "ids" list, sorts it
 * by ascending "priority", creates one adapter per entry by reflection and schedules a first load
 * after 1500 ms. Loading walks the list from index 0 and registers this object as each adapter's
 * listener, so adapter callbacks come back here. Each callback either moves the walk to the next
 * adapter or is passed on to the caller's listener. The loading flag keeps one walk running at a
 * time, show uses the first ready adapter in priority order, and each lifecycle call is passed to
 * every adapter.
 */
package com.kp.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.client.AdListener;
import com.android.sdk.AppSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMediator extends AdListener implements AdUnit {

	protected String placement;
	protected String size;
	protected boolean shown;

	/**
	 * Stays null when "ids" is missing or empty, so most methods that read it check for null
	 * first.
	 */
	protected ArrayList<AdUnit> adapters;
	protected AdListener listener;
	protected boolean loading;

	/**
	 * Index of the adapter being loaded, which onAdLoadFails compares with the last index to
	 * choose between trying the next adapter and giving up.
	 */
	private int currentIndex;

	@Override
	public void init(Context context, String placement, JSONObject data) {

		this.placement = placement;
		size = data.optString("size");

		JSONArray array = data.optJSONArray("ids");
		if (array != null && array.length() > 0) {
			ArrayList<JSONObject> datas = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject adData = array.optJSONObject(i);
				datas.add(adData);
			}

			// Sorts ascending, so the lowest "priority" value is tried first; entries without one
			// count as 0, and the stable sort keeps equal priorities in their array order.
			Collections.sort(datas, new Comparator<JSONObject>() {
				public int compare(JSONObject adData, JSONObject adData2) {
					return comparePriority(adData, adData2);
				}

				public int comparePriority(JSONObject adData, JSONObject adData2) {
					int diff = adData.optInt("priority") - adData2.optInt("priority");
					int p = 0;
					if (diff == 0)
						p = 0;
					else if (diff > 0)
						p = 1;
					else
						p = -1;

					return p;
				}
			});

			if (datas.size() > 0) {
				adapters = new ArrayList<AdUnit>();
			}

			// adapter classes are looked up by platform name plus the ad type suffix
			for (JSONObject adData : datas) {
				try {
					// For platform "Foo" under InterstitialMediator this gives
					// com.kp.ads.FooInterstitial; a missing class, a class that is not an AdUnit,
					// or a failing init is printed and that entry skipped, so adapters can end up
					// empty.
					String className = String.format("com.kp.ads.%s%s", adData.optString("platform"),
							getClassSuffix());
					Class<? extends AdUnit> adapterClass = Class.forName(className).asSubclass(AdUnit.class);
					if (adapterClass != null) {
						AdUnit adapter = adapterClass.newInstance();
						adapter.init(context, placement, adData);
						adapters.add(adapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Starts the first load 1500 ms after init with a null listener, which keeps any listener
		// already set.
		scheduleTimeout(1500, new DelayedTask.TimeoutCallback() {

			@Override
			public void onTimeout(DelayedTask task) {
				load(null);
			}

		});
	}

	protected DelayedTask scheduleTimeout(int delay, DelayedTask.TimeoutCallback listener) {
		DelayedTask timer = new DelayedTask();
		timer.start(delay, listener);
		return timer;
	}

	@Override
	public void load(AdListener listener) {

		if (adapters == null)
			return;

		// Ignored while a walk is in progress, so overlapping calls neither restart from index 0
		// nor swap the listener.
		if (this.loading || this.adapters.size() < 1)
			return;

		loading = true;
		// A null listener keeps the previous one, which is how the timeout and isReady start loads
		// without losing the caller's callbacks.
		if (listener != null) {
			this.listener = listener;
		}
		loadAt(0);
	}

	protected void loadAt(final int index) {

		if (adapters == null)
			return;

		if (this.adapters.size() < 1)
			return;

		currentIndex = index;
		// Adapter calls run on the UI thread; an adapter that is already ready counts as a success
		// and ends the walk without reloading.
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				AdUnit adapter = adapters.get(index);

				if (!adapter.isReady()) {
					adapter.load(AdMediator.this);
				} else {
					onAdLoadSuccess();
				}
			}

		});
	}

	protected void loadNext() {

		currentIndex++;
		// Wraps to 0 after the last adapter, e.g. with 3 adapters index 2 moves to 0.
		currentIndex = currentIndex >= adapters.size() ? 0 : currentIndex;
		loadAt(currentIndex);
	}

	public AdUnit getReadyAdapter() {

		if (adapters == null)
			return null;

		if (adapters.size() > 0) {

			for (int i = 0; i < adapters.size(); i++) {
				AdUnit adapter = adapters.get(i);
				if (adapter.isReady())
					return adapter;
			}
		}

		// When no adapter is ready, a load is started unless one is already running, and the
		// caller gets null.
		load(listener);
		return null;
	}

	@Override
	public void show(AdListener listener) {
		this.listener = listener;
		final AdUnit ready = getReadyAdapter();
		if (ready != null) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ready.show(AdMediator.this);
				}
			});
		}
	}

	public boolean hasAdapters() {
		return adapters != null && adapters.size() > 0;
	}

	@Override
	public boolean isReady() {

		if (adapters == null)
			return false;

		if (adapters.size() > 0) {
			int len = adapters.size();
			for (int i = 0; i < len; i++) {
				AdUnit adapter = adapters.get(i);
				if (adapter.isReady())
					return true;
			}
		}
		// A false answer also starts a load that keeps the current listener, so polling isReady
		// drives loading.
		load(null);
		return false;
	}

	@Override
	public void onResume() {

		if (adapters != null && adapters.size() > 0) {
			for (AdUnit adapter : adapters) {
				adapter.onResume();
			}
		}
	}

	public void onPause() {

		if (adapters != null && adapters.size() > 0) {
			for (AdUnit adapter : adapters) {
				adapter.onPause();
			}
		}
	}

	public void onDestroy() {

		if (adapters != null && adapters.size() > 0) {
			for (AdUnit adapter : adapters) {
				adapter.onDestroy();
			}
		}
	}

	public void onCreate(Activity activity) {

		if (adapters != null && adapters.size() > 0) {
			for (AdUnit adapter : adapters) {
				adapter.onCreate(activity);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (adapters != null && adapters.size() > 0) {
			for (AdUnit adapter : adapters) {
				adapter.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onAdClicked() {
		super.onAdClicked();
		shown = false;

		if (listener != null)
			listener.onAdClicked();
	}

	@Override
	public void onAdClosed() {
		shown = false;

		if (listener != null)
			listener.onAdClosed();
		// Each close starts loading the next ad for the same listener.
		load(listener);
	}

	@Override
	public void onAdLoadFails() {
		if (adapters == null)
			return;

		// Gives up only after the last adapter fails: with 3 adapters a failure at index 0 or 1
		// moves on, while one at index 2 clears loading and reports the failure.
		if (currentIndex >= adapters.size() - 1) {
			loading = false;
			if (listener != null)
				listener.onAdLoadFails();

		} else {
			loadNext();
		}
	}

	@Override
	public void onAdLoadSuccess() {
		loading = false;
		if (listener != null) {
			listener.onAdLoadSuccess();
		}
	}

	@Override
	public void onAdReward() {
		if (listener != null) {
			listener.onAdReward();
		}
	}

	@Override
	public void onAdShow() {

		shown = true;

		if (listener != null)
			listener.onAdShow();
	}

	@Override
	public void onAdShowFails() {
		if (listener != null)
			listener.onAdShowFails();

		// Moves to the next adapter, wrapping to 0, so another ad can be prepared.
		loadNext();
	}

	/**
	 * Falls back to AppSdk.post when no activity is available.
	 */
	static void runOnMainThread(Runnable run) {
		Activity activity = AppSdk.getActivity();
		if (activity != null) {
			activity.runOnUiThread(run);
		} else {
			AppSdk.post(run);
		}
	}

	/**
	 * Subclasses return the adapter class name suffix; with this empty default the class name is
	 * the platform name alone.
	 */
	protected String getClassSuffix() {
		return "";
	}
}
