// Stand-in for Unity Ads (not the real SDK): no ad server is reached. Initializing with a game id
// gets an ad ready; a shown ad plays to completion and the next one is ready a moment later.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

	public enum FinishState {
		ERROR, SKIPPED, COMPLETED
	}

	public enum UnityAdsError {
		INITIALIZE_FAILED, SHOW_ERROR
	}

	public enum PlacementState {
	}

	private static final String PLACEMENT = "rewardedVideo";

	private static IUnityAdsListener listener;
	private static boolean initialized;
	private static boolean ready;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		if (gameId == null || gameId.length() == 0) {
			listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "game id is empty");
			return;
		}
		initialized = true;
		ready = true;
		listener.onUnityAdsReady(PLACEMENT);
	}

	public static void setListener(IUnityAdsListener adsListener) {
		listener = adsListener;
	}

	public static boolean isReady() {
		return ready;
	}

	public static void show(Activity activity) {
		if (!ready) {
			listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad is ready");
			return;
		}
		ready = false;
		listener.onUnityAdsStart(PLACEMENT);
		listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onUnityAdsReady(PLACEMENT);
			}
		});
	}
}
