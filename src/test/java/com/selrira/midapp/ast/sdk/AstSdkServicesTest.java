/*
 * Registers the offline-functions, update, key storage and log listeners, and checks what each
 * reports through the session's recorded callbacks. The offline test also shows state kept across
 * a restart: a flag set before exit shows up in the next login's result. The update test publishes
 * an update before a restart and then follows it from the login result to opening its info URL and
 * starting it.
 */
package com.selrira.midapp.ast.sdk;

import static com.selrira.midapp.ast.sdk.SdkSession.PIN;
import static com.selrira.midapp.ast.sdk.SdkSession.VD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selrira.midapp.ast.api.AstKeystorageListener;
import com.selrira.midapp.ast.api.AstLogListener;
import com.selrira.midapp.ast.api.AstOfflineFunctions;
import com.selrira.midapp.ast.api.AstOfflineFunctionsListener;
import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import app.activation.KeystorageImpl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline functions, the update, key storage and app logging registrations.
 */
@RunWith(RobolectricTestRunner.class)
public class AstSdkServicesTest {
    private final SdkSession session = new SdkSession();

    @Test
    public void offlineOneTimePasswordsAfterTheOfflinePin() {
        AstSdk sdk = session.activated().sdk;
        // The returned object carries the offline calls that follow; registration is confirmed by
        // onRegisterOfflineFunctionsEnd.
        AstOfflineFunctions offline = sdk.doRegisterOfflineFunctions(session.as(AstOfflineFunctionsListener.class));
        assertEquals(AstStatus.OK, session.await("onRegisterOfflineFunctionsEnd")[1]);
        // No offline PIN has been given yet, so OTP generation is refused with INVALID_STATE.
        offline.doGenerateOtp(null);
        assertEquals(AstStatus.INVALID_STATE, session.await("onGenerateOtpEnd")[1]);
        offline.doProvidePin(AstConfirmation.OK, "0000".getBytes());
        // A wrong offline PIN leaves 2 tries, shown at index 2 of onProvidePinEnd.
        assertEquals(Arrays.asList("onProvidePinEnd", AstStatus.INVALID_PIN, 2, 0), Arrays.asList(session.await("onProvidePinEnd")));
        offline.doProvidePin(AstConfirmation.OK, PIN.getBytes());
        assertEquals(AstStatus.OK, session.await("onProvidePinEnd")[1]);
        offline.doGenerateOtp(null);
        Object[] first = session.await("onGenerateOtpEnd");
        // Index 2 holds the code as bytes. The first code, made without data, is six digits, and
        // the second, made with transaction data, differs from it.
        offline.doGenerateOtp("IBAN DE02 EUR 10.00".getBytes());
        Object[] second = session.await("onGenerateOtpEnd");
        assertTrue(new String((byte[]) first[2]).matches("\\d{6}"));
        assertNotEquals(new String((byte[]) first[2]), new String((byte[]) second[2]));
        offline.doGenerateSecureSequence("IBAN DE02 EUR 10.00".getBytes());
        // The secure sequence for the same data is eight digits.
        assertTrue(new String((byte[]) session.await("onGenerateSecureSequenceEnd")[2]).matches("\\d{8}"));
        offline.doGetReSynchronizationData();
        // one login, then three codes
        assertEquals(4, session.await("onGetReSynchronizationDataEnd")[3]);
        // The flag survives exit and init: index 4 of the next login result is a JSON string with
        // atcResynchronization set to true.
        offline.enableAtcResynchronizationDuringNextLogin();
        sdk.exit(0);
        sdk.init("en", SdkSession.VERSION, "Security");
        session.await("onLoginBegin");
        assertTrue(((String) session.loginEnd(PIN)[4]).contains("\"atcResynchronization\":true"));
    }

    @Test
    public void offlinePinNeedsTheAppsConsent() {
        // This is set before activation, so the session starts with offline PIN verification off,
        // and even the right PIN then gives INVALID_STATE.
        session.config.put(AstConfigParameter.ALLOW_OFFLINE_PIN_VERIFICATION, false);
        AstOfflineFunctions offline = session.activated().sdk.doRegisterOfflineFunctions(session.as(AstOfflineFunctionsListener.class));
        offline.doProvidePin(AstConfirmation.OK, PIN.getBytes());
        assertEquals(AstStatus.INVALID_STATE, session.await("onProvidePinEnd")[1]);
    }

    @Test
    public void aPublishedUpdateIsReportedAndItsInfoOpened() {
        AstSdk sdk = session.activated().sdk;
        AstUpdate update = sdk.registerUpdate(session.as(AstUpdateListener.class));
        // Publishes an update for the app name "Security"; the restart and login after it report
        // UPDATE_AVAILABLE.
        SdkInterface.publishUpdate("Security", "1.1.0", 4096, "https://allowed.example/release-notes", false);
        session.restart();
        assertEquals(AstStatus.UPDATE_AVAILABLE, session.loginEnd(PIN)[2]);
        // The callback gives the device, the status, the app name, the version, the type APP and
        // the size 4096.
        assertEquals(Arrays.asList("onUpdateInformationAvailable", VD, AstStatus.UPDATE_AVAILABLE, "Security", "1.1.0", AstUpdateType.APP, 4096),
                Arrays.asList(session.await("onUpdateInformationAvailable")));
        update.doOpenInfoUrl(VD);
        assertEquals(AstUpdateStatus.OK, session.await("onOpenInfoUrlEnd")[2]);
        // Opening the info URL starts a VIEW activity for the published release-notes URL.
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://allowed.example/release-notes", opened.getDataString());
        update.doStartUpdate(VD);
        assertEquals(AstUpdateStatus.OK, session.await("onUpdateBegin")[2]);
        // Without a device, the update is refused with INVALID_DEVICE.
        update.doStartUpdate(null);
        assertEquals(AstUpdateStatus.INVALID_DEVICE, session.await("onUpdateBegin")[2]);
    }

    @Test
    public void keyStorageAndAppLoggingRegistered() {
        AstSdk sdk = session.start().sdk;
        assertTrue(sdk.registerKeystorage(session.as(AstKeystorageListener.class)) instanceof KeystorageImpl);
        sdk.registerAppLogging(session.as(AstLogListener.class));
        // Log messages reach the listener at index 1: one on registration, then one for the
        // reachability check.
        assertEquals("logging started", session.await("onReceiveLogMessage")[1]);
        sdk.doCheckServerReachable();
        assertEquals("server reachable", session.await("onReceiveLogMessage")[1]);
    }
}
