package com.kp.promo;

import android.content.Context;
import android.content.Intent;

import com.android.sdk.KeyValueStore;

/**
 * Hands the install referrer that facebookAnalyse stored on to the app's own install-referrer
 * receivers.
 */
public class PromoReferrer {

	private static final String INSTALL_REFERRER = "com.facebook.vending.INSTALL_REFERRER";

	public static void report(Context context) {
		String referrer = KeyValueStore.getInstance().getString(INSTALL_REFERRER, null);
		if (referrer == null) return;

		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.setPackage(context.getPackageName());
		intent.putExtra("referrer", referrer);
		context.sendBroadcast(intent);
	}
}
