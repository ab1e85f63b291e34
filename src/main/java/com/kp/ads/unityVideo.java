/*
 * Fits Unity Ads into the ForwardingAdUnit contract, using adUnitId as the id passed to
 * initialization. load only initializes the SDK and registers this unit as listener. The load
 * result arrives later through onUnityAdsReady or onUnityAdsError, and show plays through the
 * current activity from AppSdk.
 */
package com.kp.ads;

import android.app.Activity;

import com.android.client.AdListener;
import com.android.sdk.AppSdk;
import com.kp.adcontrol.ForwardingAdUnit;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class unityVideo extends ForwardingAdUnit implements IUnityAdsExtendedListener {

	@Override
	public void load(AdListener l) {
		super.load(l);

		if (adUnitId == null) {
			onLoadError("id is null");
			return;
		}

		Activity a = AppSdk.getActivity();
		if (a == null) {
			onLoadError("activity is null");
			return;
		}
		try {
			// Initialization runs once per process; later loads only re-register the listener.
			if (!UnityAds.isInitialized()) {
				UnityAds.initialize(a, adUnitId, this);
			}
			UnityAds.setListener(this);
		} catch (Throwable e) {
			e.printStackTrace();
			onLoadError(e.getLocalizedMessage());
		}
	}

	@Override
	public void show(AdListener l) {
		super.show(l);
		Activity a = AppSdk.getActivity();
		// A show without a ready ad or without an activity fails through the show-failure hook
		// instead of calling the SDK.
		if (!isReady() || a == null) {
			onAdShowFails();
			return;
		}
		UnityAds.setListener(this);
		UnityAds.show(a);
	}

	@Override
	public boolean isReady() {
		// Asks the SDK on each call and also stores the answer in the inherited ready field.
		return ready = UnityAds.isReady();
	}

	@Override
	public void onUnityAdsReady(String placementId) {
		onAdLoadSuccess();
	}

	@Override
	public void onUnityAdsStart(String placementId) {
		onAdShow();
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
		// An ERROR finish is reported as a show error, every other state goes to the reward hook,
		// and onAdClosed follows in all cases.
		switch (finishState) {
			case ERROR:
				onShowError(placementId);
				break;
			case SKIPPED:
			case COMPLETED:
			default:
				onAdReward();
				break;
		}
		onAdClosed();
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
		// Only SHOW_ERROR counts as a show failure; any other error kind is treated as a load
		// error.
		switch (unityAdsError) {
			case SHOW_ERROR:
				onShowError(message);
				break;
			default:
				onLoadError(message);
				break;
		}
	}

	@Override
	public void onUnityAdsClick(String placementId) {
		onAdClicked();
	}

	@Override
	public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
			UnityAds.PlacementState newState) {

	}

}
