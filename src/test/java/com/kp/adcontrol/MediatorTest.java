/*
 * Drives the video, interstitial and native mediators with adapters built from JSON "ids" lists,
 * while the test advances the main looper's clock. A Recorder listener logs each callback as one
 * word, so each assertion checks the exact order of events. For a video ad that order is show,
 * reward, close, then the load from the reload.
 */
package com.kp.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.android.client.AdListener;
import com.android.sdk.AppSdk;
import com.kp.ads.admobVideo;
import com.kp.ads.dfpVideo;
import com.kp.ads.testInterstitial;
import com.kp.ads.testNative;
import com.kp.ads.unityVideo;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediatorTest {

	private Application app;
	private final Recorder rec = new Recorder();

	/**
	 * Appends one word per callback; take returns the trimmed log and clears it.
	 */
	static class Recorder extends AdListener {
		String events = "";

		@Override public void onAdLoadSuccess() { events += "load "; }
		@Override public void onAdLoadFails() { events += "fail "; }
		@Override public void onAdShow() { events += "show "; }
		@Override public void onAdShowFails() { events += "showFail "; }
		@Override public void onAdClicked() { events += "click "; }
		@Override public void onAdClosed() { events += "close "; }
		@Override public void onAdReward() { events += "reward "; }

		String take() {
			String taken = events.trim();
			events = "";
			return taken;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppSdk.getInstance().appContext = null;
		AppSdk.init(app, "src", "cache");
		AppSdk.bindActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// The shared video flag is static, so it is reset here to keep the tests independent.
		admobVideo.loaded = false;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Wraps the ids array as the unit data and initialises the mediator under the name "reward".
	 */
	private <T extends AdMediator> T make(T mediator, String ids) throws Exception {
		mediator.init(app, "reward", new JSONObject("{\"ids\":" + ids + "}"));
		return mediator;
	}

	@Test
	public void videoLoadsByItselfAndShowsAgain() throws Exception {
		// The unknown "nosuch" platform is dropped, and the rest are ordered by ascending
		// priority, so dfp (1) comes before unity (3).
		VideoMediator video = make(new VideoMediator(), "[{\"platform\":\"unity\",\"priority\":3},"
				+ "{\"platform\":\"dfp\",\"id\":\"unit-1\",\"priority\":1},{\"platform\":\"nosuch\",\"priority\":2}]");
		assertEquals(2, video.adapters.size());
		assertTrue(video.adapters.get(0) instanceof dfpVideo);
		assertTrue(video.adapters.get(1) instanceof unityVideo);

		// 1.5 s of looper time lets the adapters finish loading with no load call from the app.
		idle(1500);
		assertTrue(video.isReady());
		video.show(rec);
		assertEquals("show reward close load", rec.take());
		video.show(rec);
		assertEquals("show reward close load", rec.take());

		video.onResume();
		video.onPause();
		video.onDestroy();
		// After onDestroy, show produces no callbacks at all.
		video.show(rec);
		assertEquals("", rec.take());
	}

	@Test
	public void appLoadsWhileAnAdapterIsReady() throws Exception {
		VideoMediator video = make(new VideoMediator(), "[{\"platform\":\"dfp\",\"id\":\"unit-1\"}]");
		video.load(rec);
		assertEquals("load", rec.take());
		idle(1500);
		// With an adapter already ready, this load call leaves two load events in the log.
		video.load(rec);
		assertEquals("load load", rec.take());
		video.show(rec);
		video.show(rec);
		assertEquals("show reward close load show reward close load", rec.take());
	}

	@Test
	public void failedAdaptersHandOnToTheNext() throws Exception {
		// Without ids neither adapter can load, so one fail is reported; in the next case unity,
		// the only entry with an id, supplies the ad.
		VideoMediator none = make(new VideoMediator(), "[{\"platform\":\"dfp\"},{\"platform\":\"unity\"}]");
		none.load(rec);
		assertEquals("fail", rec.take());

		VideoMediator video = make(new VideoMediator(), "[{\"platform\":\"dfp\"},{\"platform\":\"unity\",\"id\":\"game-1\"}]");
		video.load(rec);
		assertEquals("load", rec.take());
		video.show(rec);
		// idle(0) runs main-thread tasks that are already due without moving the clock.
		idle(0);
		assertEquals("show reward close load", rec.take());
		assertTrue(video.isReady());
	}

	@Test
	public void unityErrorsAndFinishStates() throws Exception {
		unityVideo unit = new unityVideo();
		unit.init(app, "reward", new JSONObject("{\"id\":\"game-1\"}"));
		unit.listener = rec;
		// SHOW_ERROR maps to showFail and INITIALIZE_FAILED maps to fail.
		unit.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "x");
		unit.onUnityAdsError(UnityAds.UnityAdsError.INITIALIZE_FAILED, "x");
		assertEquals("showFail fail", rec.take());
		// An ERROR finish gives showFail then close, while SKIPPED still grants the reward before
		// close.
		unit.onUnityAdsFinish("p", UnityAds.FinishState.ERROR);
		assertEquals("showFail close", rec.take());
		unit.onUnityAdsFinish("p", UnityAds.FinishState.SKIPPED);
		assertEquals("reward close", rec.take());
		unit.onUnityAdsClick("p");
		assertEquals("click", rec.take());
	}

	@Test
	public void interstitialIsNotShownTwiceAtOnce() throws Exception {
		InterstitialMediator ads = make(new InterstitialMediator(),
				"[{\"platform\":\"test\",\"id\":\"a\"},{\"platform\":\"test\",\"id\":\"b\"}]");
		idle(1500);
		testInterstitial first = (testInterstitial) ads.adapters.get(0);
		ads.show(rec);
		ads.show(rec);
		// A second show while the first ad is open is ignored, and shows stays 1 until the ad
		// closes.
		assertEquals(1, first.shows);
		first.onAdClosed();
		ads.show(rec);
		assertEquals(2, first.shows);

		ads.onResume();
		ads.onPause();
		ads.onDestroy();
		for (AdUnit adapter : ads.adapters) {
			// Each adapter receives every lifecycle call and records them in order.
			assertEquals("resume pause destroy", ((testInterstitial) adapter).lifecycle);
		}
	}

	@Test
	public void nativeViewsComeInOrder() throws Exception {
		NativeMediator ads = make(new NativeMediator(), "[{\"platform\":\"test\",\"id\":\"n\"}]");
		idle(1500);
		testNative adapter = (testNative) ads.adapters.get(0);
		assertEquals("ad1", ((TextView) ads.getNextView()).getText().toString());
		// By the first getNextView the adapter has loaded twice; that is why ad2 comes next and a
		// third call gets null.
		assertEquals(2, adapter.loads);
		assertEquals("ad2", ((TextView) ads.getNextView()).getText().toString());
		assertNull(ads.getNextView());
	}
}
