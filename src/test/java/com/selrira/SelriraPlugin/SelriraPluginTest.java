/*
 * Exercises SelriraPlugin's actions through MainActivity's PluginManager; the SDK sends its
 * results from its own threads, so the tests poll for them. Each test builds a host with
 * phone-state access granted. createSdk() creates the SDK through an action that answers nothing
 * and joins its signature-check thread. The next action is then ended by that check's alert, after
 * which the flows answer normally. run() and await() poll the queue until the expected number of
 * results arrives and fail with the collected list otherwise. The tests cover activation, login,
 * PIN change, confirming or cancelling transactions pushed through SdkInterface, and emulator and
 * argument errors.
 */
package com.selrira.SelriraPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.prinenex.app.CordovaHost;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * SelriraPlugin's actions as the page runs them, through MainActivity's PluginManager, with the
 * SDK's native core replaced by the stand-in (stubs/). The first action after the SDK is created
 * gets the stand-in's failed library signature check; the flows run behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelriraPluginTest {
    private static final String PIN = "4711";
    /**
     * Statuses are compared as ordinals, the form that queued messages carry.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHost host;

    @Before
    public void setUp() {
        // Access is granted before the activity is built, so it is in place when the plugin first
        // runs.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host = CordovaHost.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs an action and waits (at most 10 s) for the number of results it gives. */
    private List<CordovaHost.Result> run(int results, String action, String args) throws InterruptedException {
        host.exec("SelriraPlugin", action, args);
        return await(results);
    }

    private List<CordovaHost.Result> await(int results) throws InterruptedException {
        // Results already queued count first. Polling then goes on in 100 ms steps until enough
        // results have come or 10 s have passed.
        List<CordovaHost.Result> out = new ArrayList<>(host.drain());
        long deadline = System.currentTimeMillis() + 10000;
        while (out.size() < results && System.currentTimeMillis() < deadline) {
            out.addAll(host.await(100));
        }
        // The collected results form the failure message, so a wrong count shows what did arrive;
        // more results than expected also fail.
        assertEquals(out.toString(), results, out.size());
        return out;
    }

    private static void assertOkStatus(String status, CordovaHost.Result result) throws Exception {
        assertEquals(result.toString(), OK, result.status);
        // The payload is raw JSON whose status field is a string.
        assertEquals(status, new JSONObject(result.payload).getString("status"));
    }

    /** OK with the list [one-time password, login data] the listener sends after a login. */
    private static void assertLoggedIn(CordovaHost.Result result) {
        assertEquals(result.toString(), OK, result.status);
        // The payload begins with M, a message of several parts, then holds a six-digit string
        // part and login data naming alice.
        assertTrue(result.payload, result.payload.matches("M.*s\\d{6}.*\"userId\":\"alice\".*"));
    }

    /** Creates the SDK (by an action that answers nothing) and waits for its library signature check. */
    private void createSdk() throws InterruptedException {
        // onTransaction queues no answer, so nothing has to be drained after it.
        host.exec("SelriraPlugin", "onTransaction", "[]");
        // The check runs on its own thread; joining each such thread, for up to 10 s, makes sure
        // its result is ready before the next action.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AstSdkImpl.SignatureCheckThread) {
                thread.join(10000);
            }
        }
    }

    /** The signature check's alert ends the first action with its code. */
    private void startSdkBehindItsSignatureAlert() throws Exception {
        createSdk();
        List<CordovaHost.Result> alert = run(1, "deviceIsActivated", "[\"1.0.0\",\"Security\",\"en\"]");
        assertEquals(ERROR, alert.get(0).status);
        // The alert arrives as an error whose payload is "n" followed by the numeric code.
        assertEquals("n" + ErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.code, alert.get(0).payload);
    }

    private void activate() throws Exception {
        // The arguments are the activation code, the PIN and the user name, and a successful
        // activation answers with login data.
        assertLoggedIn(run(1, "activateWithActivationcodePinAndUsername", "[\"AC-1234-5678\",\"" + PIN + "\",\"alice\"]").get(0));
    }

    @Test
    public void activationThenDeviceIsActivated() throws Exception {
        startSdkBehindItsSignatureAlert();
        // Before activation the status is "0".
        assertOkStatus("0", run(1, "deviceIsActivated", "[\"1.0.0\",\"Security\",\"en\"]").get(0));
        activate();
        // After activation it is "1", and the call needs no arguments because an earlier call gave
        // the version.
        assertOkStatus("1", run(1, "deviceIsActivated", "[]").get(0));
    }

    @Test
    public void loginWithTheRightAndAWrongPin() throws Exception {
        startSdkBehindItsSignatureAlert();
        activate();
        assertLoggedIn(run(1, "loginWithPin", "[\"" + PIN + "\"]").get(0));
        CordovaHost.Result wrong = run(1, "loginWithPin", "[\"0000\"]").get(0);
        assertEquals(ERROR, wrong.status);
        // A wrong PIN ends in ERROR, with INVALID_PIN's key sent as a number.
        assertEquals("n" + AstStatus.INVALID_PIN.getKey(), wrong.payload);
    }

    @Test
    public void pinChangeThenLoginWithTheNewPin() throws Exception {
        startSdkBehindItsSignatureAlert();
        activate();
        // changePin takes the old PIN, then the new one; a wrong old PIN is refused with
        // INVALID_PIN.
        CordovaHost.Result wrongOld = run(1, "changePin", "[\"0000\",\"123456\"]").get(0);
        assertEquals("n" + AstStatus.INVALID_PIN.getKey(), wrongOld.payload);
        assertEquals(OK, run(1, "changePin", "[\"" + PIN + "\",\"123456\"]").get(0).status);
        assertLoggedIn(run(1, "loginWithPin", "[\"123456\"]").get(0));
        // After the change, the old PIN no longer logs in.
        assertEquals("n" + AstStatus.INVALID_PIN.getKey(), run(1, "loginWithPin", "[\"" + PIN + "\"]").get(0).payload);
    }

    @Test
    public void requiredPinThenConfirmOrCancelATransaction() throws Exception {
        startSdkBehindItsSignatureAlert();
        activate();
        // the server pushes a transaction; the page listens with onTransaction
        host.exec("SelriraPlugin", "onTransaction", "[]");
        assertTrue(SdkInterface.pushTransaction("Pay 10.00 EUR to ACME", 60));
        // Two results follow: status "1" with the timeout, kept open, then status "2".
        List<CordovaHost.Result> announced = await(2);
        assertOkStatus("1", announced.get(0));
        assertEquals("60", new JSONObject(announced.get(0).payload).getString("timeout"));
        assertTrue(announced.get(0).keepCallback);
        assertOkStatus("2", announced.get(1));

        // a wrong PIN: status 3 with the tries left; the transaction is announced again
        List<CordovaHost.Result> wrong = run(3, "requiredPin", "[\"0000\"]");
        // Of the three results, the first goes unchecked, the second re-announces with status "2",
        // and the third is the error with the tries left.
        assertOkStatus("2", wrong.get(1));
        assertEquals(ERROR, wrong.get(2).status);
        JSONObject tries = new JSONObject(wrong.get(2).payload);
        assertEquals("3", tries.getString("status"));
        // One wrong PIN leaves retryCounter at "2".
        assertEquals("2", tries.getString("retryCounter"));

        // The right PIN gives two results, which are not inspected.
        run(2, "requiredPin", "[\"" + PIN + "\"]");
        // a confirmation that is not a number is answered as invalid
        assertTrue(run(1, "confirm", "[\"yes\"]").get(0).payload.contains("invalid arguments"));
        // The log is cleared so the checks below see only this confirmation's lines.
        ShadowLog.clear();
        assertEquals(OK, run(1, "confirm", "[\"1\"]").get(0).status);
        // The plugin logs how the transaction ended; "1" confirms it with OK.
        assertTrue(ShadowLog.getLogsForTag("SelriraPlugin").toString().contains("onTransactionEnd: VIRTUALDEVICE, astStatus:OK"));

        // A second transaction is pushed to test refusal.
        host.exec("SelriraPlugin", "onTransaction", "[]");
        assertTrue(SdkInterface.pushTransaction("Pay 99.00 EUR to ACME", 60));
        await(2);
        assertEquals(OK, run(1, "confirm", "[\"0\"]").get(0).status);
        // "0" cancels it, which is logged as CANCELLED and not as an invalid state.
        assertTrue(ShadowLog.getLogsForTag("SelriraPlugin").toString().contains("astStatus:CANCELLED"));
        assertFalse(ShadowLog.getLogsForTag("SelriraPlugin").toString().contains("astStatus:INVALID_STATE"));
    }

    @Test
    public void theEmulatorCheckEndsAnActionWithItsExitCode() throws Exception {
        // A generic build fingerprint makes the device look like an emulator.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:userdebug/test-keys");
        createSdk();
        Set<String> alerts = new HashSet<>();
        // Two actions are ended by alerts, one from the emulator check and one from the signature
        // check. A set is compared because the order of the two is not fixed.
        for (int i = 0; i < 2; i++) {
            CordovaHost.Result alert = run(1, "deviceIsActivated", "[\"1.0.0\",\"Security\",\"en\"]").get(0);
            assertEquals(ERROR, alert.status);
            alerts.add(alert.payload);
        }
        assertEquals(new HashSet<>(Arrays.asList("n116", "n" + ErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.code)), alerts);
        // After both alerts, the flow answers normally.
        assertOkStatus("0", run(1, "deviceIsActivated", "[]").get(0));
    }

    @Test
    public void anUnsupportedActionOrAMissingVersionIsAnError() throws Exception {
        CordovaHost.Result result = run(1, "nope", "[]").get(0);
        assertEquals(ERROR, result.status);
        // The payload starts with "s", a string message naming the action; no SDK creation was
        // needed to reach it.
        assertEquals("saction 'nope' not supported!", result.payload);
        // before deviceIsActivated gave a version, init refuses the missing one
        assertEquals("n" + AstStatus.INVALID_PARAMETER.getKey(), run(1, "loginWithPin", "[\"" + PIN + "\"]").get(0).payload);
    }
}
