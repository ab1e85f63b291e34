/*
 * Builds an AdMob request with nothing set on the builder.
 */
package com.kp.adcontrol;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {

	public static AdRequest create() {
		return new AdRequest.Builder().build();
	}
}
