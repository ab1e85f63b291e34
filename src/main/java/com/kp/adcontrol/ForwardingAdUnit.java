package com.kp.adcontrol;

public class ForwardingAdUnit extends AbstractAd {

	@Override
	public void onAdClicked() {
		super.onAdClicked();
	}

	@Override
	public void onAdReward() {
		super.onAdReward();
		if (listener != null) {
			listener.onAdReward();
		}
	}
}
