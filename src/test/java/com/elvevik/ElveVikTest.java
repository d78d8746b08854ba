/*
 * Drives the ElveVik plugin's startIdent through a real Cordova host, with Robolectric running
 * IdentificationActivity in place of a user. The page's call starts the identification for a
 * result. identify() then finishes or backs out of that activity, hands its result back to
 * MainActivity and reads the single plugin result for the callback. Each test gets a fresh host
 * from CordovaHost.start() and closes it afterwards.
 */
package com.elvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.prinenex.app.CordovaHost;

import de.valvidex.sdk.IdentificationActivity;

@RunWith(RobolectricTestRunner.class)
public class ElveVikTest {
    private final CordovaHost host = CordovaHost.start();

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs the identification the SDK started; finishes it (done) or presses back (cancel). */
    private CordovaHost.Result identify(String callbackId, boolean done) {
        // The identification is taken from the activity MainActivity started for a result, with
        // the request code the test expects.
        ShadowActivity.IntentForResult started = shadowOf(host.controller.get()).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        ActivityController<IdentificationActivity> ident =
                Robolectric.buildActivity(IdentificationActivity.class, started.intent).setup();
        if (done) {
            // button1 is the view the test clicks to complete the identification.
            ident.get().findViewById(android.R.id.button1).performClick();
        } else {
            ident.get().onBackPressed();
        }
        ShadowActivity shadow = shadowOf((Activity) ident.get());
        // Robolectric does not deliver activity results by itself, so receiveResult passes the
        // identification's result code and data to MainActivity.
        shadowOf(host.controller.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        // The identification activity is torn down so that it does not outlive the test.
        ident.pause().stop().destroy();
        return host.only(callbackId);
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
        // With one argument instead of two, reading the second fails and is answered as a JSON
        // exception.
        String cb = host.exec("ElveVik", "startIdent", "[\"TOKEN-3\"]");
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.only(cb).status);

        // An action the plugin does not know is answered INVALID_ACTION.
        cb = host.exec("ElveVik", "noSuchAction", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.only(cb).status);

        // the SDK refuses an empty token; ElveVik reports ERROR and nothing is started
        cb = host.exec("ElveVik", "startIdent", "[\"de\",\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.only(cb).status);
        // No identification was started for the empty token.
        assertNull(shadowOf(host.controller.get()).getNextStartedActivityForResult());

        cb = host.exec("ElveVik", "startIdent", "[\"de\",\"TOKEN-2\"]");
        CordovaHost.Result cancelled = identify(cb, false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.status);
        assertEquals("", cancelled.text());   // no data: the token stays ""
    }
}
