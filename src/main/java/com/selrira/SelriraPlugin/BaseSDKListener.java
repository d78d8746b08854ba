/*
 * Gives most AstSdkListener callbacks a default that writes one debug line, so a subclass has to
 * implement only the rest: getAppConfigParameter, onAlert, and the activation, login, PIN change,
 * PIN required, property set and transaction callbacks. Each default goes through log, which
 * builds the line from the callback name and its arguments, and uses bytes for byte arrays.
 * appExit is the only default that does more than log.
 */
package com.selrira.SelriraPlugin;

import android.util.Log;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertySynchronizationDirection;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import app.activation.ComponentType;

import java.util.List;

/**
 * Defaults for the listener callbacks SDKListener does not handle: they only log. An exit request
 * (appExit, from the SDK's debugger, emulator and library checks) is not ignored: it goes to the
 * device as an alert of component APP with the exit code, so it comes back through onAlert, which
 * ends the SDK session and sends the code to the page as an ERROR.
 */
public abstract class BaseSDKListener implements AstSdkListener {
    /**
     * Log tag for every line this class writes; all lines go out at debug level through Log.d.
     */
    private static final String TAG = "SelriraPlugin";

    /** Logs a callback: its name, then its values separated by ", " (if it has any). */
    private static void log(String callback, Object... values) {
        StringBuilder line = new StringBuilder(callback);
        // The first value follows ": " and later ones follow ", ". For example,
        // log("onPinUnblockEnd", status, 3) gives the name, ": ", the status's text, then ", 3".
        // With no values the line is the name alone, and a null value shows as "null".
        for (int i = 0; i < values.length; i++) {
            line.append(i == 0 ? ": " : ", ").append(values[i]);
        }
        Log.d(TAG, line.toString());
    }

    /**
     * Stands in for a byte array in log lines: only the length is written, and null counts as 0. A
     * 16-byte array logs as "16 bytes" and null logs as "0 bytes"; the content never reaches the
     * log.
     */
    private static String bytes(byte[] data) {
        return (data == null ? 0 : data.length) + " bytes";
    }

    @Override
    public void appExit(int exitCode) {
        // Logged before doAlert runs, so the request shows in the log whatever the alert call
        // does.
        log("appExit", exitCode);
        // A new SdkInterface is built for each request. The device type is fixed to VIRTUALDEVICE
        // and the component to APP, and exitCode is passed on unchanged.
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(), ComponentType.APP.getCode(), exitCode);
    }

    @Override
    public void onBusyBegin() {
        // The busy callbacks carry no values, so each logs only its name.
        log("onBusyBegin");
    }

    @Override
    public void onBusyEnd() {
        log("onBusyEnd");
    }

    @Override
    public void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certificateData) {
        // Only the certificate's length is logged, through bytes.
        log("onCertificateDataAvailable", deviceType, bytes(certificateData));
    }

    @Override
    public void onConnectHwDeviceEnd(AstStatus status) {
        log("onConnectHwDeviceEnd", status);
    }

    @Override
    public void onDeactivateEnd(AstStatus status, List<String> entries) {
        // The entries list is written through its toString, so every entry ends up in the log
        // line.
        log("onDeactivateEnd", status, entries);
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> devices) {
        log("onDetectHwDevicesEnd", status, devices);
    }

    @Override
    public void onDeviceConnection(AstDeviceType deviceType, AstConnectionState state) {
        log("onDeviceConnection", deviceType, state);
    }

    @Override
    public void onDisconnectHwDeviceEnd(AstStatus status) {
        log("onDisconnectHwDeviceEnd", status);
    }

    @Override
    public void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType messageType) {
        // The message text is logged in full, unlike byte data.
        log("onDisplayMessage", deviceType, message, messageType);
    }

    @Override
    public void onGetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        log("onGetPropertyBegin", deviceType, status);
    }

    @Override
    public void onGetPropertyEnd(AstDeviceType deviceType, AstStatus status, byte[] data, AstPropertyType propertyType, int tag, int code) {
        // Only the length of data is logged; propertyType, tag and code follow as given.
        log("onGetPropertyEnd", deviceType, status, bytes(data), propertyType, tag, code);
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        log("onInfoHardwareDisplayMessageBegin");
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        log("onInfoHardwareDisplayMessageEnd");
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        log("onInfoHardwareTransactionBegin");
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        log("onInfoHardwareTransactionEnd");
    }

    @Override
    public void onInformationAvailable(AstContextType contextType, AstInformationKey key, Object value) {
        // value can be an Object of any type and is appended through its toString.
        log("onInformationAvailable", contextType, key, value);
    }

    @Override
    public void onPinUnblockBegin() {
        log("onPinUnblockBegin");
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int code) {
        log("onPinUnblockEnd", status, code);
    }

    @Override
    public void onPropertySynchronization(String propertyName, AstPropertyOwner owner, AstPropertySynchronizationDirection direction, AstStatus status) {
        log("onPropertySynchronization", propertyName, owner, direction, status);
    }

    @Override
    public void onReActivationEnd(AstStatus status) {
        log("onReActivationEnd", status);
    }

    @Override
    public void onRegisterMessagingEnd(AstStatus status) {
        log("onRegisterMessagingEnd", status);
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(AstStatus status) {
        log("onRegisterOfflineFunctionsEnd", status);
    }

    @Override
    public void onReport(AstDeviceType deviceType, int reportCode) {
        log("onReport", deviceType, reportCode);
    }

    @Override
    public void onServerConnection(AstDeviceType deviceType, AstConnectionState state) {
        log("onServerConnection", deviceType, state);
    }

    @Override
    public void onSetUserIdEnd(AstStatus status) {
        log("onSetUserIdEnd", status);
    }

    @Override
    public void onTransportPinBegin(AstCheckPinReason reason) {
        log("onTransportPinBegin", reason);
    }

    @Override
    public void onTransportPinEnd(AstStatus status) {
        log("onTransportPinEnd", status);
    }

    @Override
    public void onUrlBlocked(String url, AstUrlBlockedReason reason) {
        // The blocked URL is written in full, together with the reason.
        log("onUrlBlocked", url, reason);
    }
}
