package com.android.client;

/**
 * The app's callbacks for an ad placement; each does nothing unless overridden.
 */
public class AdListener {

	public void onAdLoadSuccess() {
	}

	public void onAdLoadFails() {
	}

	public void onAdShow() {
	}

	public void onAdShowFails() {
	}

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}

	public void onAdReward() {
	}
}
