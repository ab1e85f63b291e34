/*
 * Mediator for native adapters that returns the next View from the first ready adapter, cast to
 * AdViewQueue, or null when none is ready.
 */
package com.kp.adcontrol;

import android.view.View;

public class NativeMediator extends AdMediator {

	public View getNextView() {

		AdViewQueue adapter = (AdViewQueue) getReadyAdapter();
		if (adapter != null)
			return adapter.nextView();

		return null;
	}

	@Override
	protected String getClassSuffix() {
		return "Native";
	}
}
