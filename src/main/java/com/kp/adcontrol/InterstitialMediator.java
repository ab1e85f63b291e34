/*
 * Mediator for interstitial adapters: it ignores show after onAdShow until a click or close resets
 * shown, starts preparing the next adapter as soon as one shows, and requests garbage collection
 * after a close.
 */
package com.kp.adcontrol;

import com.android.client.AdListener;
import com.android.sdk.SdkLogger;

public class InterstitialMediator extends AdMediator {

	@Override
	public void show(AdListener listener) {
		SdkLogger.log("show interstitial at : " + placement);
		if (shown)
			return;

		super.show(listener);
	}

	@Override
	public void onAdShow() {
		super.onAdShow();
		loadNext();
	}

	@Override
	public void onAdClosed() {
		super.onAdClosed();
		try {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getClassSuffix() {
		return "Interstitial";
	}
}
