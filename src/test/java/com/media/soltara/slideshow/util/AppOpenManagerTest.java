/*
 * Brings the app to its home screen and checks the foreground path through the messages logged
 * under the AppOpenManager tag: onStart must have run, an ad load must have been attempted and
 * failed, and the manager must report no ad available afterwards. After each test
 * SlideshowDatabase.resetInstance runs, so no database instance carries over into the next test.
 */
package com.media.soltara.slideshow.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.ui.MainActivityTest;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.media.SlideshowDatabase;

/** When the app comes to the foreground a free user's app-open ad is loaded (none fills). */
@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    /** The platform creates the manifest's providers when the process starts; Robolectric only on demand. */
    @Before
    public void startProcess() {
        // Without this the process lifecycle owner is never initialized, so no foreground event
        // would reach the manager and "onStart" would not be logged.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    private static List<String> log() {
        // Only the message text is kept. The log is read afresh on each call, so every assertion
        // sees everything logged up to that point.
        return ShadowLog.getLogsForTag("AppOpenManager").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void freeUserGetsAnAdLoadOnForeground() {
        MainActivityTest.startToHome();
        assertTrue(log().contains("onStart"));
        assertTrue(log().contains("Ad load failed"));
        assertFalse(MyApplication.getAppOpenManager().isAdAvailable());
    }
}
