/*
 * Every ad source implements this contract, whether a network adapter or a mediator that holds
 * adapters: setup from a unit name and JSON config, load and show that report through an
 * AdListener, a readiness check, and Activity lifecycle hooks.
 */
package com.kp.adcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.client.AdListener;

import org.json.JSONObject;

public interface AdUnit {

	public abstract void init(final Context context, final String unitName, final JSONObject data);

	public abstract void load(AdListener listener);

	public abstract void show(AdListener listener);

	public abstract boolean isReady();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onDestroy();

	public abstract void onCreate(Activity activity);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
