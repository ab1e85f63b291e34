package com.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppSdkTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSdk.getInstance().appContext = null;
        AppSdk.init(app, "src", "cache");
    }

    @Test
    public void initReadsTheAppAndMakesTheStore() {
        assertEquals(app.getPackageName(), AppSdk.getInstance().packageName);
        assertTrue(new File(app.getFilesDir(), "cache").isDirectory());
        KeyValueStore.getInstance().put("k", 5);
        assertEquals(5, KeyValueStore.getInstance().getInt("k", 0));
    }
}
