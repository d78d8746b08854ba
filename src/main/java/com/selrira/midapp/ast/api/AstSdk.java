/*
 * Declares the SDK's call surface. Flow steps such as activation, login, PIN handling,
 * transactions and property access return void, while accessors and registrations hand back an
 * object or a status at once. Several steps come as a String form and a char[] form that takes
 * appId, user, PIN or PUK arguments as char arrays. Some steps also have a Request counterpart
 * that takes only the device type. Web views opened here are closed per activity or all at once.
 */
package com.selrira.midapp.ast.api;

import android.app.Activity;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.information.AstInformation;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.messaging.AstMessaging;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;

import java.io.InputStream;
import java.net.URL;

/**
 * The SDK as the app sees it (com.selrira.midapp.ast.sdk.AstSdkFactory gives one). Calls start a
 * step and return; its outcome arrives later through the AstSdkListener.
 */
public interface AstSdk {
    void closeWebView(Activity activity);

    void closeWebViews();

    /**
     * Deprecated and takes no appId; doDeactivate is the variant that names the app.
     */
    @Deprecated
    void deactivate();

    void doActivation(AstDeviceType astDeviceType, String appId, String activationCode, String pin);

    void doActivation(AstDeviceType astDeviceType, char[] appId, String activationCode, char[] pin);

    /**
     * Same as the char[] overload above, with a password added.
     */
    void doActivation(AstDeviceType astDeviceType, char[] appId, String activationCode, char[] pin, char[] password);

    void doCheckServerReachable();

    void doConnectHwDevice(String deviceName);

    void doDeactivate(String appId);

    void doDetectHwDevices();

    void doDisconnectHwDevice();

    void doGetProperty(AstDeviceType astDeviceType, String keyName, AstPropertyOwner owner);

    /**
     * Takes only the device type, unlike doGetProperty, which also names the key and its owner.
     */
    void doGetPropertyRequest(AstDeviceType astDeviceType);

    void doLogin(AstDeviceType astDeviceType, String user, String password);

    void doLogin(AstDeviceType astDeviceType, char[] user, String password);

    void doPinChange(AstDeviceType astDeviceType, AstConfirmation signalType, String oldPin, String newPin);

    void doPinChange(AstDeviceType astDeviceType, AstConfirmation signalType, char[] oldPin, char[] newPin);

    void doPinChangeRequest(AstDeviceType astDeviceType);

    void doPinRequired(AstDeviceType astDeviceType, AstConfirmation signalType, String dataToBeSigned);

    void doPinRequired(AstDeviceType astDeviceType, AstConfirmation signalType, char[] dataToBeSigned);

    void doPinUnblock(String puk, String newPin);

    void doPinUnblock(char[] puk, char[] newPin);

    void doReactivation(String appId, String activationCode, String pin);

    void doReactivation(char[] appId, String activationCode, char[] pin);

    /**
     * Returns the messaging object directly, and the listener passed here goes with it.
     * AstSdkListener also declares onRegisterMessagingEnd with an AstStatus.
     */
    AstMessaging doRegisterMessaging(AstMessagingListener messagingListener);

    AstOfflineFunctions doRegisterOfflineFunctions(AstOfflineFunctionsListener offlineFunctionsListener);

    /**
     * keyData is raw bytes whose kind is given by keyDataType; effectiveFrom and effectiveTo are
     * plain ints.
     */
    void doSetProperty(AstDeviceType astDeviceType, String keyName, byte[] keyData, AstPropertyType keyDataType, AstPropertyOwner propertyCtx,
                       int effectiveFrom, int effectiveTo);

    void doSetPropertyRequest(AstDeviceType astDeviceType);

    void doSetUserId(String userId);

    void doTransaction(AstDeviceType astDeviceType, AstConfirmation signalType, String transactionInput);

    void doTransportPin(String transportPin, String newPin);

    void doTransportPin(char[] transportPin, char[] newPin);

    void enableCookieSharing(boolean enable);

    void exit(int exitCode);

    byte[] getAppConfigParameterData();

    AstChannel getAstChannel();

    InputStream getHardenedDownload(URL url);

    AstInformation getInformation();

    AstMacroSdk getMacroSdk();

    /**
     * One of the few calls that answer directly, returning an AstStatus instead of reporting
     * through a callback.
     */
    AstStatus init(String appId, byte[] packetHeader, String clientVersion);

    /**
     * This form takes no AstWebViewListener; both forms return the WebView.
     */
    WebView openWebView(Activity activity, String url);

    WebView openWebView(Activity activity, String url, AstWebViewListener webViewListener);

    void registerAppLogging(AstLogListener logListener);

    AstKeystorage registerKeystorage(AstKeystorageListener astKeystorageListener);

    AstUpdate registerUpdate(AstUpdateListener updateListener);

    /**
     * resume returns an AstStatus directly, while suspend returns nothing.
     */
    AstStatus resume();

    void suspend();
}
