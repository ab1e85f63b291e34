/*
 * Base ad that holds a View for callers to read through getView.
 */
package com.kp.adcontrol;

import android.view.View;

public class ViewAdUnit extends AbstractAd {

	protected View view;

	public View getView() {
		return view;
	}
}
