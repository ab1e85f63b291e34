/*
 * Updates the unit's loading and ready flags on each ad-network callback, then forwards the
 * callback to the listener last given to load or show. Errors are logged with the concrete
 * subclass name and then reported through the same failure callbacks. The host's onResume, onPause
 * and onDestroy reach the resume, pause and destroy hooks, which do nothing unless a subclass
 * overrides them.
 */
package com.kp.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.client.AdListener;
import com.android.sdk.AppSdk;
import com.android.sdk.SdkLogger;

import org.json.JSONObject;

/**
 * Base of the ad adapters: keeps the unit's id, its state and the listener that its callbacks
 * are handed on to.
 */
public abstract class AbstractAd extends AdListener implements AdUnit {

	protected Context context;
	protected String adUnitId;
	protected AdListener listener;
	protected boolean loading;
	protected boolean ready;

	@Override
	public void init(Context context, String unitName, JSONObject data) {
		this.context = context;
		// Left null when the unit data has no "id" key.
		adUnitId = data.optString("id", null);
	}

	@Override
	public void load(AdListener l) {
		if (l != null) {
			listener = l;
		}
		loading = true;
	}

	@Override
	public void show(AdListener l) {
		// Unlike load, show replaces the listener even with null, which silences later callbacks.
		listener = l;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	protected void onLoadError(String msg) {
		SdkLogger.log(getClass().getSimpleName() + " load error: " + msg);
		onAdLoadFails();
	}

	protected void onShowError(String msg) {
		SdkLogger.log(getClass().getSimpleName() + " show error: " + msg);
		onAdShowFails();
	}

	/**
	 * isReady then stays false until onAdLoadSuccess runs again.
	 */
	protected void markShown() {
		ready = false;
	}

	public void resume(Activity activity) {
	}

	public void pause() {
	}

	public void destroy() {
	}

	@Override
	public void onResume() {
		// Passes whichever activity AppSdk currently has bound, not one captured at creation.
		resume(AppSdk.getActivity());
	}

	@Override
	public void onPause() {
		pause();
	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onCreate(Activity activity) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onAdLoadSuccess() {
		loading = false;
		ready = true;
		if (listener != null) {
			listener.onAdLoadSuccess();
		}
	}

	@Override
	public void onAdLoadFails() {
		loading = false;
		ready = false;
		if (listener != null) {
			listener.onAdLoadFails();
		}
	}

	@Override
	public void onAdShow() {
		if (listener != null) {
			listener.onAdShow();
		}
	}

	@Override
	public void onAdShowFails() {
		if (listener != null) {
			listener.onAdShowFails();
		}
	}

	@Override
	public void onAdClicked() {
		if (listener != null) {
			listener.onAdClicked();
		}
	}

	@Override
	public void onAdClosed() {
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
