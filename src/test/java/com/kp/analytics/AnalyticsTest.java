/*
 * Tests that AnalyseFacade, set up from a JSON array of backend entries, passes tracking calls,
 * crash reports and a deferred-link referrer on to Google Analytics and Facebook. setUp resets the
 * shared singletons before each test, and results are read back from Robolectric's captured log.
 * Facebook events show up as lines under the tag FacebookAppEvents. Google Analytics hits show up
 * under GAv4 but are written from another thread, so they are polled. The referrer test also
 * checks KeyValueStore and the application's broadcast intents.
 */
package com.kp.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.sdk.AppSdk;
import com.android.sdk.KeyValueStore;
import com.facebook.applinks.a_2;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private static final String REFERRER_KEY = "com.facebook.vending.INSTALL_REFERRER";
	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AppSdk is a singleton that outlives each test, so its context is cleared before init
		// runs with this test's application.
		AppSdk.getInstance().appContext = null;
		AppSdk.init(app, "src", "cache");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// In dry-run mode Google Analytics builds and logs hits but does not send them.
		GoogleAnalytics.getInstance(app).setDryRun(true);
		// a_2.a answers null when no link is set, so only the test that calls setDeferredLink sees
		// a link.
		a_2.setDeferredLink(null);
		// Clearing the log leaves logs() with only the output of the test that is running.
		ShadowLog.clear();
	}

	private static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	// Google Analytics logs its hits from its own thread
	private static String waitForHits(String... parts) throws InterruptedException {
		String hits = "";
		// Checks up to 100 times, 100 ms apart, so about ten seconds at most. If some parts never
		// appear, the last log is returned anyway so the failing assertion prints it. With no
		// parts, the first check succeeds at once.
		for (int i = 0; i < 100; i++) {
			hits = logs("GAv4");
			boolean all = true;
			for (String part : parts) all &= hits.contains(part);
			if (all) break;
			Thread.sleep(100);
		}
		return hits;
	}

	private static void init(String config) throws Exception {
		AnalyseFacade.getInstance().init(RuntimeEnvironment.getApplication(), new JSONArray(config));
	}

	@Test
	public void callsReachEveryBackend() throws Exception {
		// The entry with an unknown api is expected to be skipped, which leaves two analysers.
		init("[{\"api\":\"google\",\"key\":\"UA-1-1\"},{\"api\":\"facebook\",\"key\":\"fb1\"},{\"api\":\"nosuch\"}]");
		assertEquals(2, AnalyseFacade.getInstance().analysers.size());
		AnalyseFacade.getInstance().track("start");
		AnalyseFacade.getInstance().trackEvent("cat", "act", "lab", 5);
		// With a null action and label, the Facebook bundle is expected to be empty and the Google
		// hit to carry no el field.
		AnalyseFacade.getInstance().trackEvent("cat2", null, null, 0);
		AnalyseFacade.getInstance().onResume(activity);

		// The value prints as 5.0 because g takes it as a double.
		assertEquals("fb1 event: start\n"
				+ "fb1 event: cat value=5.0 Bundle[{action=act, label=lab}]\n"
				+ "fb1 event: cat2 Bundle[{}]\n"
				+ "fb1 event: android.app.Activity\n", logs("FacebookAppEvents"));
		String hits = waitForHits("ec=start,", "ea=act, ec=cat, el=lab, ev=5,", "ec=cat2,", "cd=android.app.Activity,");
		assertTrue(hits, hits.contains("ea=act, ec=cat, el=lab, ev=5,"));
		assertTrue(hits, hits.contains("cd=android.app.Activity,") && hits.contains("t=screenview"));
		assertTrue(hits, !hits.contains("ec=cat2, el=") && !hits.contains("ec=start, el="));
	}

	@Test
	public void badEntriesAndCallsBeforeInitSendNothing() throws Exception {
		// A null analysers list mimics a facade that has not been set up, so the early call must
		// not be logged.
		AnalyseFacade.getInstance().analysers = null;
		AnalyseFacade.getInstance().track("early");
		// A facebook entry without a key is expected to fail its set-up, but the later track still
		// reaches SdkLog.
		init("[{\"api\":\"facebook\"}]");
		AnalyseFacade.getInstance().track("late");
		String log = logs("SdkLog");
		assertTrue(log.contains("facebookAnalyse onCreate failure! key is null!"));
		assertTrue(!log.contains("early") && log.contains("facebookAnalyse track: late"));
		assertEquals("", logs("FacebookAppEvents"));
	}

	@Test
	public void crashesAreReportedAndTheEarlierHandlerRuns() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] caught = new Throwable[1];
		// The lambda records the exception so the test can check that the facade's handler passes
		// it on to the handler set earlier.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught[0] = e);
		try {
			init("[{\"api\":\"google\",\"key\":\"UA-1-1\"}]");
			RuntimeException boom = new RuntimeException("boom");
			// Calling the handler directly instead of throwing keeps the test thread alive.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertEquals(boom, caught[0]);
			String hits = waitForHits("t=exception");
			assertTrue(hits, hits.contains("exd=Thread: " + Thread.currentThread().getName()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void deferredLinkReferrerIsStoredSentAndReportedOnce() throws Exception {
		init("[{\"api\":\"facebook\",\"key\":\"fb1\"}]");
		AnalyseFacade.getInstance().onResume(activity);
		assertTrue(!KeyValueStore.getInstance().hasEntry(REFERRER_KEY));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// The id parameter is expected to be dropped: id=1&utm_source=fb&utm_campaign=c is stored
		// and sent as utm_source=fb&utm_campaign=c.
		a_2.setDeferredLink(Uri.parse("https://fb.me/x?id=1&utm_source=fb&utm_campaign=c"));
		init("[{\"api\":\"facebook\",\"key\":\"fb1\"}]");
		AnalyseFacade.getInstance().onResume(activity);
		assertEquals("utm_source=fb&utm_campaign=c", KeyValueStore.getInstance().getString(REFERRER_KEY, null));
		assertTrue(logs("FacebookAppEvents").contains("fb1 event: fb_install_referrer Bundle[{action=utm_source=fb&utm_campaign=c}]"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.android.vending.INSTALL_REFERRER", sent.get(0).getAction());
		assertEquals(app.getPackageName(), sent.get(0).getPackage());
		assertEquals("utm_source=fb&utm_campaign=c", sent.get(0).getStringExtra("referrer"));

		// A different link, checked both before and after a re-init, must leave the stored
		// referrer and the single broadcast unchanged.
		a_2.setDeferredLink(Uri.parse("https://fb.me/x?id=1&other"));
		AnalyseFacade.getInstance().onResume(activity);
		init("[{\"api\":\"facebook\",\"key\":\"fb1\"}]");
		AnalyseFacade.getInstance().onResume(activity);
		assertEquals("utm_source=fb&utm_campaign=c", KeyValueStore.getInstance().getString(REFERRER_KEY, null));
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}
}
