/*
 * Checks the app's start under Robolectric. MainActivity's Cordova view initialises and loads a
 * page ending in index.html. A call to a service that no plugin provides comes back through the
 * message queue as CLASS_NOT_FOUND_EXCEPTION.
 */
package com.prinenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CordovaHost host;

    @After
    public void tearDown() {
        // The host is created inside the test, so tearDown closes the host that test built.
        host.close();
    }

    @Test
    public void startsThePageAndAnswersAnUnknownServiceWithClassNotFound() {
        host = CordovaHost.start();
        assertTrue(host.appView.isInitialized());
        String url = shadowOf((WebView) host.appView.getView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("index.html"));

        String cb = host.exec("NoSuchPlugin", "anything", "[]");
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), host.only(cb).status);
    }
}
