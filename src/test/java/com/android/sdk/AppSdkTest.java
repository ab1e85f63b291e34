/*
 * Tests AppSdk's static helpers under Robolectric: device facts read at init, how contexts and
 * activities are bound, and the intents started for mail, URLs, the store, app launch and sharing.
 * It also covers network checks, main-thread posts, the persisted UUID and the hashes. Each test
 * clears appContext and runs init again, so every case starts from a fresh singleton. Installed
 * apps are simulated by adding activities and intent filters to the shadow package manager.
 */
package com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppSdkTest {

    private static final String STORE = "com.android.vending";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the context left by earlier tests before init runs again, as the init variants
        // below also do.
        AppSdk.getInstance().appContext = null;
        AppSdk.init(app, "src", "cache");
        // Medium 7 appears in store referrers as utm_medium 7_ followed by the package name.
        AppSdk.setUtmMedium(7);
    }

    /**
     * Registers a main activity for pkg with a filter built from the non-null parts only, so
     * queries for that action, category, scheme or MIME type resolve to it.
     */
    private void addActivity(String pkg, String action, String category, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        if (category != null) filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Returns the next intent the app started, or null when none is pending.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void initReadsTheAppAndMakesTheStore() {
        AppSdk sdk = AppSdk.getInstance();
        assertEquals(app.getPackageName(), sdk.packageName);
        assertEquals(app.getResources().getDisplayMetrics().density, sdk.density, 0f);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, sdk.screenWidth);
        assertTrue(sdk.screenHeight > 0);
        assertEquals(java.util.Locale.getDefault().getLanguage(), sdk.language);
        // init creates the cache folder, named by its third argument, under the app's files
        // directory.
        assertTrue(new File(app.getFilesDir(), "cache").isDirectory());
        assertSame(app, AppSdk.getContext());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSdk.getInstance().appContext = null;
        // initWithActivity keeps the activity itself as the current activity.
        AppSdk.initWithActivity(activity, "src", "cache");
        assertSame(activity, AppSdk.getActivity());
        AppSdk.getInstance().appContext = null;
        // Plain init given an activity stores the application context instead.
        AppSdk.init(activity, "src", "cache");
        assertSame(app, AppSdk.getContext());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // bindActivity replaces the current activity after init has run.
        AppSdk.bindActivity(other);
        assertSame(other, AppSdk.getActivity());
    }

    @Test
    public void sendMailCarriesTheDeviceInfo() {
        String info = AppSdk.getInstance().getDeviceInfo();
        assertTrue(info.contains("app: " + app.getPackageName()));
        // With null text the device info becomes the mail body; explicit text replaces it.
        AppSdk.sendMail("help@example.com", null);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals(info, mail.getStringExtra(Intent.EXTRA_TEXT));
        AppSdk.sendMail("help@example.com", "hi");
        assertEquals("hi", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void networkState() {
        assertTrue(AppSdk.isNetworkAvailable());
        // With no active network info the check turns false.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(AppSdk.isNetworkAvailable());
    }

    @Test
    public void openUrlGoesToTheFirstHandler() throws Exception {
        // Only the registered https handler resolves, and openUrl pins the intent to that package.
        addActivity("com.browser", Intent.ACTION_VIEW, null, "https", null);
        AppSdk.openUrl("https://example.com/a");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertEquals("com.browser", view.getPackage());
    }

    @Test
    public void openStoreCarriesTheReferrer() throws Exception {
        // Source and medium come from setUp and the campaign from the tracking argument, all
        // URL-encoded after &referrer=.
        String referrer = "&referrer=utm_source%3Dsrc%26utm_campaign%3Dtrack1%26utm_medium%3D7_" + app.getPackageName();
        AppSdk.openStore("com.some.app", "track1");
        Intent browser = nextStarted();
        assertEquals("https://play.google.com/store/apps/details?id=com.some.app" + referrer, browser.getDataString());
        // With no market handler, the web store URL goes to any browser that resolves it, so no
        // package is set.
        assertNull(browser.getPackage());

        // A full store URL that already carries its own referrer is opened unchanged.
        AppSdk.openStore("https://play.google.com/store/apps/details?id=x&referrer=mine", "track1");
        assertEquals("https://play.google.com/store/apps/details?id=x&referrer=mine", nextStarted().getDataString());

        // Once the store package handles market: links, openStore switches to the market scheme
        // and targets that package.
        addActivity(STORE, Intent.ACTION_VIEW, null, "market", null);
        assertTrue(AppSdk.isPlayStoreInstalled());
        AppSdk.openStore("com.some.app", "track1");
        Intent market = nextStarted();
        assertEquals("market://details?id=com.some.app" + referrer, market.getDataString());
        assertEquals(STORE, market.getPackage());

        // rate opens this app's own store page, with a referrer attached.
        AppSdk.rate();
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=" + app.getPackageName() + "&referrer="));
    }

    @Test
    public void otherApps() throws Exception {
        // Without a launcher activity the package counts as absent, and launchApp starts nothing.
        assertFalse(AppSdk.isPackageEnabled("com.other"));
        assertFalse(AppSdk.isPlayStoreInstalled());
        AppSdk.launchApp("com.other");
        assertNull(nextStarted());

        addActivity("com.other", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null, null);
        assertTrue(AppSdk.isPackageEnabled("com.other"));
        AppSdk.launchApp("com.other");
        assertEquals("com.other", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void shareGoesToFacebookElseAChooser() throws Exception {
        // With no Facebook app installed, sharing falls back to a system chooser that wraps the
        // send intent.
        AppSdk.shareText("hello");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));

        addActivity("com.facebook.orca", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, null, "text/plain");
        AppSdk.shareText("hello");
        assertEquals("com.facebook.orca", nextStarted().getPackage());

        // When both Facebook packages handle text sends, katana is preferred over orca.
        addActivity("com.facebook.katana", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, null, "text/plain");
        AppSdk.shareText("hello");
        Intent facebook = nextStarted();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("hello", facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toastAndPostsRunOnTheMainThread() {
        // Counters for the immediate and the delayed runnable, held in an array so the lambdas can
        // change them.
        final int[] ran = new int[2];
        AppSdk.showToast("saved");
        AppSdk.post(() -> ran[0]++);
        AppSdk.postDelayed(() -> ran[1]++, 500);
        // idle runs only the tasks already due, so the 500 ms post stays queued until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ran[0]);
        assertEquals(0, ran[1]);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(1, ran[1]);
    }

    @Test
    public void uuidIsMadeOnceAndKept() {
        String uuid = AppSdk.getUuid();
        assertEquals(uuid, AppSdk.getUuid());
        // The UUID is persisted under this key in the key-value store, so later calls return the
        // saved value.
        assertEquals(uuid, KeyValueStore.getInstance().getString("_ANDROID_*****_UUID_", null));
    }

    @Test
    public void hashes() throws Exception {
        // md5 returns the digest as 32 lowercase hex characters.
        assertEquals("5d41402abc4b2a76b9719d911017c592", AppSdk.md5("hello"));

        // Borrows the first certificate from the JDK trust store to act as the app's signing
        // certificate.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
        Certificate cert = keyStore.getCertificate(keyStore.aliases().nextElement());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature(cert.getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Expected value is the signature's toCharsString form of the encoded certificate.
        assertEquals(new Signature(cert.getEncoded()).toCharsString(), AppSdk.getInstance().getCertificateHash());
    }
}
