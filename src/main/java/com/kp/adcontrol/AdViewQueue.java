/*
 * Hands out ad views from a pending queue: nextView takes the oldest item, starts a refill load if
 * none is running, and turns the item into a View through createView, which returns null unless
 * overridden.
 */
package com.kp.adcontrol;

import android.view.View;

import java.util.ArrayList;

public abstract class AdViewQueue extends AbstractAd {

	protected ArrayList<Object> pending = null;

	public View nextView() {
		if (isReady()) {
			Object queueItem = pending.remove(0);
			if (!loading) {
				load(this.listener);
			}
			return createView(queueItem);
		}

		return null;
	}

	public boolean isReady() {
		return pending != null && pending.size() > 0;
	}

	protected View createView(Object ad) {
		return null;
	}

}
