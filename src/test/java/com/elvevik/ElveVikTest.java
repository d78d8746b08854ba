package com.elvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.prinenex.app.CordovaHost;
import com.prinenex.app.MainActivity;

import de.valvidex.sdk.IdentificationActivity;

@RunWith(RobolectricTestRunner.class)
public class ElveVikTest {
    private ActivityController<MainActivity> controller;
    private CordovaHost host;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        host = new CordovaHost(controller.get());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Runs the identification the SDK started; finishes it (done) or presses back (cancel). */
    private CordovaHost.Result identify(String callbackId, boolean done) {
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        ActivityController<IdentificationActivity> ident =
                Robolectric.buildActivity(IdentificationActivity.class, started.intent).setup();
        if (done) {
            ident.get().findViewById(android.R.id.button1).performClick();
        } else {
            ident.get().onBackPressed();
        }
        ShadowActivity shadow = shadowOf((Activity) ident.get());
        shadowOf(controller.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        ident.pause().stop().destroy();
        return only(callbackId);
    }

    private CordovaHost.Result only(String callbackId) {
        List<CordovaHost.Result> results = host.drain();
        assertEquals(1, results.size());
        assertEquals(callbackId, results.get(0).callbackId);
        return results.get(0);
    }

    @Test
    public void startIdentEndsInOkCarryingTheToken() {
        String cb = host.exec("ElveVik", "startIdent", "[\"de\",\"TOKEN-1\"]");
        assertEquals(0, host.drain().size());   // NO_RESULT kept open: nothing for the page yet
        CordovaHost.Result r = identify(cb, true);
        assertEquals(PluginResult.Status.OK.ordinal(), r.status);
        assertEquals("TOKEN-1", r.text());
    }

    @Test
    public void missingArgumentUnknownActionEmptyTokenAndCancelledIdentification() {
        String cb = host.exec("ElveVik", "startIdent", "[\"TOKEN-3\"]");
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), only(cb).status);

        cb = host.exec("ElveVik", "noSuchAction", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), only(cb).status);

        // the SDK refuses an empty token; ElveVik reports ERROR and nothing is started
        cb = host.exec("ElveVik", "startIdent", "[\"de\",\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), only(cb).status);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        cb = host.exec("ElveVik", "startIdent", "[\"de\",\"TOKEN-2\"]");
        CordovaHost.Result cancelled = identify(cb, false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.status);
        assertEquals("", cancelled.text());   // no data: the token stays ""
    }
}
