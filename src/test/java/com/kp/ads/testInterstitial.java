package com.kp.ads;

import android.app.Activity;

import com.android.client.AdListener;
import com.kp.adcontrol.AbstractAd;

// An app's interstitial adapter: loads at once when it has an id; counts shows and lifecycle calls.
public class testInterstitial extends AbstractAd {

	public int shows;
	public String lifecycle = "";

	@Override
	public void load(AdListener l) {
		super.load(l);
		if (adUnitId == null) onLoadError("id is null");
		else onAdLoadSuccess();
	}

	@Override
	public void show(AdListener l) {
		super.show(l);
		shows++;
		markShown();
		onAdShow();
	}

	@Override
	public void resume(Activity activity) {
		lifecycle += "resume ";
	}

	@Override
	public void pause() {
		lifecycle += "pause ";
	}

	@Override
	public void destroy() {
		lifecycle += "destroy";
	}
}
