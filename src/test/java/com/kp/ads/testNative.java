package com.kp.ads;

import android.view.View;
import android.widget.TextView;

import com.android.client.AdListener;
import com.kp.adcontrol.AdViewQueue;

import java.util.ArrayList;

// An app's native adapter: each of its first two loads queues one ad, later loads find none.
public class testNative extends AdViewQueue {

	public int loads;

	@Override
	public void load(AdListener l) {
		super.load(l);
		loads++;
		if (loads > 2) {
			onLoadError("no fill");
			return;
		}
		if (pending == null) pending = new ArrayList<>();
		pending.add("ad" + loads);
		onAdLoadSuccess();
	}

	@Override
	protected View createView(Object ad) {
		TextView view = new TextView(context);
		view.setText(ad.toString());
		return view;
	}
}
