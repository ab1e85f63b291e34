/*
 * Adapts the Google Mobile Ads rewarded video to the ForwardingAdUnit contract. init gets the
 * SDK's rewarded instance, load and show drive it, and the SDK listener callbacks below are
 * relayed to the unit's own load, show, reward, close and click hooks. Readiness lives in the
 * static loaded flag of admobVideo: a successful load sets it, and the failure and show hooks
 * clear it. init must run first, since every other call uses rewardedVideoAd.
 */
package com.kp.ads;

import android.app.Activity;
import android.content.Context;

import com.android.client.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.kp.adcontrol.AdRequestFactory;
import com.kp.adcontrol.ForwardingAdUnit;

import org.json.JSONObject;

public class dfpVideo extends ForwardingAdUnit implements RewardedVideoAdListener {

	private RewardedVideoAd rewardedVideoAd;

	@Override
	public void init(Context context, String placement, JSONObject options) {
		super.init(context, placement, options);

		// The SDK is initialized before the rewarded instance is requested from it.
		MobileAds.initialize(context);
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
	}

	@Override
	public void load(AdListener l) {
		super.load(l);

		// A missing unit id fails the load at once, before the SDK is touched.
		if (adUnitId == null) {
			onLoadError("id is null");
			return;
		}

		try {
			// The listener is set again on each load and show so the SDK's callbacks reach this
			// unit.
			rewardedVideoAd.setRewardedVideoAdListener(this);
			rewardedVideoAd.loadAd(adUnitId, AdRequestFactory.create());
		} catch (Exception|Error e) {
			e.printStackTrace();
			onLoadError(e.getLocalizedMessage());
		}
	}

	@Override
	public void show(AdListener l) {
		super.show(l);

		if (isReady()) {
			rewardedVideoAd.setRewardedVideoAdListener(this);
			rewardedVideoAd.show();
			markShown();
		} else {
			onAdShowFails();
		}
	}

	@Override
	public boolean isReady() {
		// Readiness comes from the static flag, not from the SDK, so any code writing
		// admobVideo.loaded changes what this reports.
		return admobVideo.loaded;
	}

	@Override
	public void destroy() {
		super.destroy();
		rewardedVideoAd.destroy(context);
	}

	@Override
	public void resume(Activity a) {
		super.resume(a);
		rewardedVideoAd.resume(a);
	}

	@Override
	public void pause() {
		super.pause();
		rewardedVideoAd.pause(context);
	}

	@Override
	public void onAdLoadFails() {
		admobVideo.loaded = false;
		super.onAdLoadFails();
	}

	@Override
	public void onAdShowFails() {
		admobVideo.loaded = false;
		super.onAdShowFails();
	}

	@Override
	public void onAdShow() {
		admobVideo.loaded = false;
		super.onAdShow();
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		// The flag is set before the success hook so isReady already returns true when listeners
		// hear of the load.
		admobVideo.loaded = true;
		onAdLoadSuccess();
	}

	@Override
	public void onRewardedVideoAdOpened() {
		onAdShow();
	}

	@Override
	public void onRewardedVideoStarted() {

	}

	@Override
	public void onRewardedVideoAdClosed() {
		onAdClosed();
	}

	@Override
	public void onRewarded(final RewardItem rewardItem) {
		onAdReward();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		onAdClicked();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		admobVideo.loaded = false;
		// The numeric code is passed as its decimal text, e.g. 3 becomes "3".
		onLoadError(errorCode + "");
	}

	@Override
	public void onRewardedVideoCompleted() {

	}
}
