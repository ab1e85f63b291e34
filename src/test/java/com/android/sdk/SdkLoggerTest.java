/*
 * Checks that SdkLogger writes each logged line, followed by a newline, to a "log" file in the
 * app's external files folder once flushed. It also checks that disabling the logger deletes that
 * file and stops further writes. The file appears only after a delay, so the test polls it for up
 * to five seconds.
 */
package com.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkLoggerTest {

    @After
    public void tearDown() {
        // Turns logging back on so later tests start with the logger enabled.
        SdkLogger.configure(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void linesReachTheLogFileOnlyWhenEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSdk.getInstance().appContext = null;
        AppSdk.init(app, "src", "cache");
        File log = new File(app.getExternalFilesDir(""), "log");

        SdkLogger.configure(app, true);
        assertTrue(SdkLogger.isEnabled());
        SdkLogger.log("first");
        SdkLogger.log("second");
        SdkLogger.flush();
        String text = "";
        for (int i = 0; i < 100 && !(text.contains("first\n") && text.contains("second\n")); i++) {
            Thread.sleep(50);
            if (log.exists()) text = new String(Files.readAllBytes(log.toPath()));
        }
        assertTrue(text, text.contains("first\n") && text.contains("second\n"));

        SdkLogger.configure(app, false);
        assertFalse(SdkLogger.isEnabled());
        assertFalse(log.exists());
        SdkLogger.log("hidden");
        SdkLogger.flush();
        // Gives any background write time to happen before the file's absence is checked.
        Thread.sleep(300);
        assertFalse(log.exists());
    }
}
