/*
 * Drives the SDK's account and session calls and checks each outcome on the callbacks that
 * SdkSession records. Each test reaches a starting point with session.start(), activated() or
 * restart(), then makes a do... call. It reads the answer with session.await(name), whose array
 * holds the callback name at index 0 and the callback's arguments after it. Several tests end with
 * exit(0) and init, so the next start shows what the call left stored.
 */
package com.selrira.midapp.ast.sdk;

import static com.selrira.midapp.ast.sdk.SdkSession.PIN;
import static com.selrira.midapp.ast.sdk.SdkSession.USER;
import static com.selrira.midapp.ast.sdk.SdkSession.VD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.information.AstInformation;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's account and session calls, from AstSdkFactory.getSdk through AstSdkImpl into the
 * native core's stand-in and back through the callback bridge to the app's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AstSdkAccountTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own session.
     */
    private final SdkSession session = new SdkSession();

    @Test
    public void informationAndConfigDataBehindTheSignatureAlert() {
        AstSdk sdk = session.start().sdk;
        // Starting alone raises this alert. Index 3 of onAlert is the error code, compared here
        // with the signature-verification code.
        assertEquals(ErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.code, session.await("onAlert")[3]);
        AstInformation.ClientInformation client = sdk.getInformation().getClientInformation();
        assertEquals("en", client.getLocale());
        assertArrayEquals(SdkSession.VERSION, client.getVersion());
        assertEquals("Security", client.getAppName());
        assertTrue(new String(sdk.getAppConfigParameterData(), Charset.forName("UTF-8")).contains("<appConfig>"));
    }

    @Test
    public void reactivationNeedsTheUsersPin() {
        AstSdk sdk = session.activated().sdk;
        // Three attempts in order. A wrong PIN gives INVALID_PIN, and a user other than USER gives
        // INVALID_PARAMETER. Only the right PIN and the right user together give OK.
        sdk.doReactivation("0000".toCharArray(), USER, "AC-5678".toCharArray());
        assertEquals(AstStatus.INVALID_PIN, session.await("onReActivationEnd")[1]);
        sdk.doReactivation(PIN.toCharArray(), "bob", "AC-5678".toCharArray());
        assertEquals(AstStatus.INVALID_PARAMETER, session.await("onReActivationEnd")[1]);
        sdk.doReactivation(PIN.toCharArray(), USER, "AC-5678".toCharArray());
        assertEquals(AstStatus.OK, session.await("onReActivationEnd")[1]);
    }

    @Test
    public void deactivationRemovesTheUser() {
        AstSdk sdk = session.activated().sdk;
        sdk.doDeactivate("Security");
        Object[] end = session.await("onDeactivateEnd");
        assertEquals(AstStatus.OK, end[1]);
        // Index 2 of onDeactivateEnd lists the removed users, here just USER.
        assertEquals(Collections.singletonList(USER), end[2]);
        // A second deactivation finds no user left, so it reports an empty list.
        sdk.deactivate();
        assertEquals(Collections.emptyList(), session.await("onDeactivateEnd")[2]);
        sdk.exit(0);
        // With no user stored, the next start begins an activation rather than a login.
        sdk.init("en", SdkSession.VERSION, "Security");
        session.await("onActivationBegin");
    }

    @Test
    public void pinUnblockWithThePukAfterThePinIsBlocked() {
        // restart() after activation brings the SDK to a login, which loginEnd answers with the
        // given PIN.
        AstSdk sdk = session.activated().restart().sdk;
        // Three wrong PINs in a row. Index 6 of the login result counts the tries left: 2, then 1,
        // then 0.
        for (int tries = 2; tries >= 0; tries--) {
            Object[] end = session.loginEnd("0000");
            assertEquals(AstStatus.INVALID_PIN, end[2]);
            assertEquals(tries, end[6]);
        }
        // Once the PIN is blocked, even the right PIN is refused with PIN_BLOCKED, and the SDK
        // begins the PIN unblock.
        assertEquals(AstStatus.PIN_BLOCKED, session.loginEnd(PIN)[2]);
        session.await("onPinUnblockBegin");
        // A wrong unblock code gives INVALID_PIN with 2 tries left, checked as the whole callback
        // array. The right code sets the new PIN 2468, which the final login accepts.
        sdk.doPinUnblock("AC-0000", "2468");
        assertEquals(Arrays.asList("onPinUnblockEnd", AstStatus.INVALID_PIN, 2), Arrays.asList(session.await("onPinUnblockEnd")));
        sdk.doPinUnblock("AC-1234", "2468");
        assertEquals(AstStatus.OK, session.await("onPinUnblockEnd")[1]);
        session.login("2468");
    }

    @Test
    public void transportPinIsReplacedWithoutALogin() {
        AstSdk sdk = session.activated().sdk;
        // The transport PIN call checks the current PIN itself, so no login comes before it. The
        // restart and login afterwards show that 2468 replaced the old PIN.
        sdk.doTransportPin("0000", "2468");
        assertEquals(AstStatus.INVALID_PIN, session.await("onTransportPinEnd")[1]);
        sdk.doTransportPin(PIN, "2468");
        assertEquals(AstStatus.OK, session.await("onTransportPinEnd")[1]);
        session.restart().login("2468");
    }

    @Test
    public void setUserIdRenamesTheUser() {
        AstSdk sdk = session.activated().sdk;
        sdk.doSetUserId("bob");
        assertEquals(AstStatus.OK, session.await("onSetUserIdEnd")[1]);
        sdk.exit(0);
        sdk.init("en", SdkSession.VERSION, "Security");
        // Index 2 of onLoginBegin is the list of stored users, which now holds the new name.
        assertEquals(Collections.singletonList("bob"), session.await("onLoginBegin")[2]);
    }

    @Test
    public void serverReachableAndCallbacksHeldWhileSuspended() throws Exception {
        AstSdk sdk = session.start().sdk;
        sdk.doCheckServerReachable();
        assertEquals(AstConnectionState.CONNECTED, session.await("onServerConnection")[2]);
        // While suspended, the reachability answer is held: 300 ms later no onServerConnection has
        // been recorded. resume() returns OK, and the held callback then arrives.
        sdk.suspend();
        sdk.doCheckServerReachable();
        Thread.sleep(300);
        assertFalse(session.has("onServerConnection"));
        assertEquals(AstStatus.OK, sdk.resume());
        session.await("onServerConnection");
    }

    @Test
    public void exitEndsTheSession() {
        AstSdk sdk = session.start().sdk;
        // After exit, the channel and the client information are cleared, and resume() answers
        // INVALID_STATE.
        sdk.exit(0);
        assertNull(sdk.getAstChannel());
        assertNull(sdk.getInformation().getClientInformation().getLocale());
        assertEquals(AstStatus.INVALID_STATE, sdk.resume());
    }

    @Test
    public void aPropertySetIsThePropertyGot() {
        AstSdk sdk = session.activated().sdk;
        // Setting and getting a property each need their request first, answered by the Begin
        // callback, before the End call. Index 2 of every one of these callbacks is its status.
        sdk.doSetPropertyRequest(VD);
        assertEquals(AstStatus.OK, session.await("onSetPropertyBegin")[2]);
        sdk.doSetProperty(VD, "KS.Color", "blue".getBytes(), AstPropertyType.UTF8STRING, AstPropertyOwner.OWNER_DEVICE, 0, 0);
        assertEquals(AstStatus.OK, session.await("onSetPropertyEnd")[2]);
        sdk.doGetPropertyRequest(VD);
        assertEquals(AstStatus.OK, session.await("onGetPropertyBegin")[2]);
        sdk.doGetProperty(VD, "KS.Color", AstPropertyOwner.OWNER_DEVICE);
        Object[] got = session.await("onGetPropertyEnd");
        assertEquals(AstStatus.OK, got[2]);
        assertArrayEquals("blue".getBytes(), (byte[]) got[3]);
        // A key that was never set is refused with INVALID_PARAMETER.
        sdk.doGetProperty(VD, "KS.Size", AstPropertyOwner.OWNER_DEVICE);
        assertEquals(AstStatus.INVALID_PARAMETER, session.await("onGetPropertyEnd")[2]);
        // a missing type is refused before the native side is asked
        sdk.doSetProperty(VD, "KS.Color", "red".getBytes(), null, AstPropertyOwner.OWNER_DEVICE, 0, 0);
        assertEquals(AstStatus.INVALID_PARAMETER, session.await("onSetPropertyEnd")[2]);
        // The refusal also comes with an onReport whose index 2 is the error code.
        assertEquals(ErrorCode.PARAM_PROPERTY_TYPE_IS_NULL.code, session.await("onReport")[2]);
    }
}
