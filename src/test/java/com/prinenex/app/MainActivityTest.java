package com.prinenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startsThePageAndAnswersAnUnknownServiceWithClassNotFound() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaHost host = new CordovaHost(controller.get());
        assertTrue(host.appView.isInitialized());
        String url = shadowOf((WebView) host.appView.getView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("index.html"));

        String cb = host.exec("NoSuchPlugin", "anything", "[]");
        List<CordovaHost.Result> results = host.drain();
        assertEquals(1, results.size());
        assertEquals(cb, results.get(0).callbackId);
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), results.get(0).status);
    }
}
