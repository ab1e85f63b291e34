/*
 * Runs a TimeoutCallback once after a delay through AppSdk.postDelayed, passing onTimeout the
 * DelayedTask that scheduled it.
 */
package com.kp.adcontrol;

import com.android.sdk.AppSdk;

public class DelayedTask {

	private Runnable task;

	public static abstract class TimeoutCallback implements Runnable {

		DelayedTask owner;

		@Override
		public void run() {
			onTimeout(owner);
		}

		public abstract void onTimeout(DelayedTask task);
	}

	public void start(int delay, TimeoutCallback task) {
		this.task = task;
		task.owner = this;
		AppSdk.postDelayed(task, delay);
	}

}
