/*
 * Base ad that passes reward callbacks on to its stored listener after the superclass handling.
 */
package com.kp.adcontrol;

public class ForwardingAdUnit extends AbstractAd {

	@Override
	public void onAdReward() {
		super.onAdReward();
		if (listener != null) {
			listener.onAdReward();
		}
	}
}
