/*
 * Holds one process-wide set of app state: application context, main-thread handler, display,
 * locale and package details. It also offers static helpers that open links, the store, share
 * sheets, mail and toasts. init or initWithActivity runs setup once, and setup ends by calling
 * refreshDeviceInfo. Many helpers read instance.appContext or mainHandler, so they fail before
 * init. Store links go openStore → buildStoreUrl → appendReferrer, then openInMarket or
 * openInBrowser, and every launch ends in startActivitySafely.
 */
package com.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class AppSdk {
    /**
     * Created eagerly when the class loads, so getInstance never returns null, though its fields
     * stay empty until setup runs.
     */
    private static final AppSdk instance = new AppSdk();
    /**
     * Set by setup as the cache name wrapped in slashes, e.g. "data" becomes "/data/".
     */
    public static String cachePath;
    public final static int sdkInt = Build.VERSION.SDK_INT;
    public Handler mainHandler;
    public Context appContext;
    public Session tracker;
    public String sessionId = "0";
    public String deviceId = "0";
    public String packageName;
    public String signInfo;
    public String versionName;
    public int versionCode = 1;
    public float density;
    public int densityDpi;
    public int screenWidth;
    public int screenHeight;
    public String country;
    public String language;
    private float screenWidthDp, scaleFactor;
    private String sourceName;
    /**
     * Set through setUtmMedium and written into the referrer's utm_medium value; the device log
     * prints it as "app id".
     */
    private int utmMedium = 0;
    /**
     * Weak so the SDK does not keep a finished Activity in memory.
     */
    private WeakReference<Activity> activityRef;

    private static String sharedText = null, sharedTitle = null;


    public static AppSdk getInstance() {
        return instance;
    }

    public static Context getContext() {
        return getInstance().appContext;
    }


    public static void init(Context ctx, String source, String cache) {
        instance.setup(ctx, source, cache);
    }

    /**
     * The activity is bound before setup, so it is stored even when setup returns early because
     * init already ran.
     */
    public static void initWithActivity(Activity activity, String source, String cache) {
        instance.activityRef = new WeakReference<Activity>(activity);
        instance.setup(activity.getApplicationContext(), source, cache);
    }

    /**
     * Only replaces the weak reference; it does not initialize anything.
     */
    public static void bindActivity(Activity activity) {
        instance.activityRef = new WeakReference<Activity>(activity);
    }


    /**
     * Catching Error as well as Exception makes this return false instead of throwing, including
     * before init, when getContext is null.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isAvailable();
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static Activity getActivity() {
        WeakReference<Activity> wrActivity = instance.activityRef;
        // Null when no activity was bound or the bound one has been garbage-collected.
        return wrActivity != null ? wrActivity.get() : null;
    }


    private void setup(Context ctx, String source, String cache) {
        // Repeat calls are no-ops once all three are set.
        if (appContext != null && mainHandler != null && tracker != null) return;
        mainHandler = new Handler(Looper.getMainLooper());
        sourceName = source;

        // Must be assigned before getCertificateHash, which reads appContext.
        appContext = ctx.getApplicationContext();
        tracker = new Session();
        signInfo = getCertificateHash();
        cachePath = "/" + cache + "/";

        // getUuid depends on KeyValueStore having been initialized here.
        KeyValueStore.getInstance().init(ctx);
        refreshDeviceInfo(ctx);
    }

    /**
     * Can be called again to re-read metrics, locale and package version; it also replaces
     * appContext.
     */
    public void refreshDeviceInfo(Context ctx) {
        appContext = ctx.getApplicationContext();

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        density = dm.density;
        screenWidthDp = screenWidth / density;
        // A 1080 px wide screen at density 3.0 gives 360 dp, so the scale is 1.0.
        scaleFactor = screenWidthDp / 360;

        Locale defaultLocale = Locale.getDefault();
        language = defaultLocale.getLanguage();
        country = defaultLocale.getCountry();

        // If the package lookup fails, versionCode keeps its earlier value (1 by default) and
        // versionName may stay null.
        try {
            packageName = ctx.getPackageName();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Logged at error level under "SdkLog"; getSignatureHash is computed only for this
            // line.
            Log.e("SdkLog", ""
                    + "Android device: " + Build.DEVICE
                    + "\nCpu: " + Build.CPU_ABI
                    + "\nkey: " + getSignatureHash()
                    + "\nfinger print: " + Build.FINGERPRINT
                    + "\nmanufacture: " + Build.MANUFACTURER
                    + "\nmodel: " + Build.MODEL
                    + "\ndensity: " + density
                    + "\ndensity dpi: " + densityDpi
                    + "\nwidth: " + screenWidth
                    + "\nheight: " + screenHeight
                    + "\nlanguage: " + language
                    + "\ncountry: " + country
                    + "\npackage name: " + packageName
                    + "\nversion name: " + versionName
                    + "\nversion code: " + versionCode
                    + "\nsign info: " + signInfo
                    + "\napp id: " + utmMedium
                    + "\nsource: " + sourceName
                    + "\ncache: " + cachePath
            );
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Builds a short report framed by two lines of ten '*' characters, with the tag text in front;
     * sendMail uses it when no body is given.
     */
    public String getDeviceInfo() {
        char[] separator = new char[10];
        Arrays.fill(separator, '*');

        // Decoded with the platform default charset and placed ahead of the framed report.
        String tag = new String(new byte[]{84, 104, 101, 115, 101, 32, 105, 110, 102, 111, 32, 119, 105, 108, 108, 32, 115, 101, 110, 100, 32, 116, 111, 32, 117, 115, 32, 116, 111, 32, 97, 100, 100, 114, 101, 115, 115, 32, 121, 111, 117, 114, 32, 112, 114, 111, 98, 108, 101, 109, 115, 44, 32, 121, 111, 117, 32, 99, 97, 110, 32, 68, 69, 76, 69, 84, 69, 32, 105, 116, 32, 97, 110, 121, 119, 97, 121});
        String deviceInfo = "\n" + String.valueOf(separator) + ""
                + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\ndensity: " + density
                + "\ndpi: " + densityDpi
                + "\nlang: " + language
                + "\napp: " + packageName
                + "\nversion: " + versionName + "/" + versionCode
                + "\n" + String.valueOf(separator) + "\n";

        return tag + deviceInfo;
    }

    /**
     * Returns the Base64 of a SHA-1 digest of the first signing signature, or null on failure or
     * when there are no signatures. trim drops the newline that Base64.DEFAULT adds.
     */
    private static String getSignatureHash() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    public static void setUtmMedium(int utm) {
        getInstance().utmMedium = utm;
    }


    /**
     * Returns the lowercase hex of the whole DER-encoded certificate, with no digest applied. Any
     * failure gives null, including an empty signature array, where the index error is caught.
     */
    public String getCertificateHash() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

            return new String(bytesToHex(certificate.getEncoded())).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes two lowercase chars per byte, high nibble first: 0xFF gives "ff" and 0x0A gives "0a".
     * The & 0xFF stops sign extension from producing a negative index.
     */
    private static char[] bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >> 4 & 0x0F];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return hexChars;
    }


    /**
     * Returns 32 lowercase hex chars of the MD5 digest of the string's default-charset bytes. On
     * any failure, including a null argument, it returns the input unchanged.
     */
    public static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder(bytes.length << 1);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit((b & 0x0f), 16));
            }
            return sb.toString();
        } catch (Exception err) {
            return s;
        }
    }

    public static void openUrl(String url) {
        Context appContext = getInstance().appContext;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        openInBrowser(appContext, url, intent);
    }


    /**
     * For example, app "com.example.game" with trackId "rate" gets a referrer appended and then
     * the Play details prefix. Only URLs with that exact prefix can go to the store app.
     */
    public static void openStore(String app, String trackId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String url = buildStoreUrl(app, trackId);
        Context appContext = getInstance().appContext;

        boolean valid = isPlayStoreUrl(url);
        if (valid) {
            // Falls back to the browser when the Play Store package is disabled or missing.
            if (isPlayStoreInstalled()) openInMarket(appContext, url, intent);
            else openInBrowser(appContext, url, intent);

        } else {
            openInBrowser(appContext, url, intent);
        }
    }

    private static void openInMarket(Context ctx, String url, Intent intent) {
        String market = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse(market));
        startActivitySafely(ctx, intent);
    }

    /**
     * Pins the intent to the first package that resolves it, so no chooser appears. If nothing
     * resolves, the intent stays unpinned and any start failure is caught in startActivitySafely.
     */
    private static void openInBrowser(Context ctx, String url, Intent intent) {
        intent.setData(Uri.parse(url));
        String handlerPackage = findHandlerPackage(ctx, intent);
        if (handlerPackage != null) intent.setPackage(handlerPackage);
        startActivitySafely(ctx, intent);
    }


    private static String findHandlerPackage(Context ctx, Intent intent) {
        List<ResolveInfo> handlers = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (handlers.size() > 0) {
            // Uses whichever match the package manager lists first.
            return handlers.get(0).activityInfo.packageName;
        }
        return null;
    }

    private static boolean isPlayStoreUrl(String trackingUrl) {
        return trackingUrl.startsWith("https://play.google.com/store/apps/details?id=");
    }

    // Adds the install referrer parameters unless the URL already carries one
    private static String appendReferrer(String url, String trackId) {
        // The percent-encoded %3D and %26 keep the whole referrer one query value. With source
        // "s", trackId "rate", utmMedium 0 and package "p" this appends
        // "&referrer=utm_source%3Ds%26utm_campaign%3Drate%26utm_medium%3D0_p".
        if (!url.contains("&referrer")) {
            return new StringBuffer(url)
                    .append("&referrer=")
                    .append("utm_source%3D")
                    .append(getInstance().sourceName)
                    .append("%26utm_campaign%3D")
                    .append(trackId)
                    .append("%26utm_medium%3D")
                    .append(getInstance().utmMedium)
                    .append("_")
                    .append(getInstance().packageName)
                    .toString();
        } else {
            return url;
        }
    }

    private static String buildStoreUrl(String app, String trackId) {
        // The referrer is added before the scheme check, so a bare package id becomes
        // "id=<pkg>&referrer=…" after prefixing.
        String url = appendReferrer(app, trackId);

        if (url.startsWith("http")) {
            return url;
        } else {
            return "https://play.google.com/store/apps/details?id=" + url;
        }
    }

    /**
     * The default and explicitly enabled states both count. An unknown package makes the call
     * throw, and that is reported as false.
     */
    public static boolean isPackageEnabled(String packageName) {
        try {
            int status = getInstance()
                    .appContext
                    .getPackageManager()
                    .getApplicationEnabledSetting(packageName);
            return status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            return false;
        }
    }

    public static void launchApp(String packageName) {
        try {
            Context appContext = getInstance().appContext;
            // A package without a launcher activity yields a null intent; the resulting exception
            // is caught inside startActivitySafely.
            startActivitySafely(appContext, appContext.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPlayStoreInstalled() {
        return isPackageEnabled("com.android.vending");
    }

    /**
     * setFlags replaces any flags already on the intent. NEW_TASK is needed because callers pass
     * the application context, and failures are printed, not rethrown.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void post(Runnable task) {
        // Throws before init because mainHandler is still null.
        instance.mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, int delay) {
        // The delay is in milliseconds.
        instance.mainHandler.postDelayed(task, delay);
    }

    public static void shareText(String text) {
        Intent sharing = new Intent(Intent.ACTION_SEND);
        sharing.setType("text/plain");
        sharing.putExtra(Intent.EXTRA_TEXT, text);
        sharing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // isAppAvailable pins the intent to the package it checks. The two direct starts are
        // outside any try, so their exceptions reach the caller.
        if (isAppAvailable("com.facebook.katana", sharing))
            getInstance().appContext.startActivity(sharing);

        else if (isAppAvailable("com.facebook.orca", sharing))
            getInstance().appContext.startActivity(sharing);

        else {
            try {
                // Clears a package pin left by an earlier check that found the app enabled but
                // unable to handle the intent.
                sharing.setPackage(null);
                getInstance().appContext.startActivity(Intent.createChooser(sharing, "Nice play share"));
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Side effect: when the package is enabled, the intent stays pinned to it even if the query
     * finds no activity.
     */
    private static boolean isAppAvailable(String packageName, Intent intent) {
        if (isPackageEnabled(packageName)) {
            intent.setPackage(packageName);
            List<ResolveInfo> infos = getContext().getPackageManager().queryIntentActivities(intent, 0);
            return infos.size() > 0;
        }
        return false;
    }

    public static void rate() {
        try {
            // Opens the app's own store page with campaign "rate"; any failure is silently
            // ignored.
            openStore(instance.appContext.getPackageName(), "rate");
        } catch (Exception ignored) {
        }
    }


    /**
     * Cached in memory after the first lookup and persisted in KeyValueStore, so the same
     * uppercase random UUID returns across restarts.
     */
    private static String deviceUuid;

    public static String getUuid() {
        if (deviceUuid == null) {
            deviceUuid = KeyValueStore.getInstance().getString("_ANDROID_*****_UUID_", null);
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID().toString().toUpperCase();
                KeyValueStore.getInstance().put("_ANDROID_*****_UUID_", deviceUuid);
            }
        }

        return deviceUuid;
    }

    /**
     * Null messages are dropped. Posting to the main handler lets any thread call this, but it
     * needs init first.
     */
    public static void showToast(final String errMsg) {
        if (errMsg == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppSdk.getInstance().appContext, errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void sendMail(String mail, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + mail));
        // A null body is replaced with the device report from getDeviceInfo.
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? getInstance().getDeviceInfo() : text);
        try {
            getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
