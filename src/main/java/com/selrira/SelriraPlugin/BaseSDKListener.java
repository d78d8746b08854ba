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
    private static final String TAG = "SelriraPlugin";

    @Override
    public void appExit(int exitCode) {
        Log.d(TAG, "appExit: " + exitCode);
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(), ComponentType.APP.getCode(), exitCode);
    }

    @Override
    public void onBusyBegin() {
        Log.d(TAG, "onBusyBegin");
    }

    @Override
    public void onBusyEnd() {
        Log.d(TAG, "onBusyEnd");
    }

    @Override
    public void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certificateData) {
        Log.d(TAG, "onCertificateDataAvailable: " + deviceType + ", " + (certificateData == null ? 0 : certificateData.length) + " bytes");
    }

    @Override
    public void onConnectHwDeviceEnd(AstStatus status) {
        Log.d(TAG, "onConnectHwDeviceEnd: " + status);
    }

    @Override
    public void onDeactivateEnd(AstStatus status, List<String> entries) {
        Log.d(TAG, "onDeactivateEnd: " + status + ", " + entries);
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> devices) {
        Log.d(TAG, "onDetectHwDevicesEnd: " + status + ", " + devices);
    }

    @Override
    public void onDeviceConnection(AstDeviceType deviceType, AstConnectionState state) {
        Log.d(TAG, "onDeviceConnection: " + deviceType + ", " + state);
    }

    @Override
    public void onDisconnectHwDeviceEnd(AstStatus status) {
        Log.d(TAG, "onDisconnectHwDeviceEnd: " + status);
    }

    @Override
    public void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType messageType) {
        Log.d(TAG, "onDisplayMessage: " + deviceType + ", " + message + ", " + messageType);
    }

    @Override
    public void onGetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        Log.d(TAG, "onGetPropertyBegin: " + deviceType + ", " + status);
    }

    @Override
    public void onGetPropertyEnd(AstDeviceType deviceType, AstStatus status, byte[] data, AstPropertyType propertyType, int tag, int code) {
        Log.d(TAG, "onGetPropertyEnd: " + deviceType + ", " + status + ", " + (data == null ? 0 : data.length) + " bytes" + ", " + propertyType + ", " + tag + ", " + code);
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        Log.d(TAG, "onInfoHardwareDisplayMessageBegin");
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        Log.d(TAG, "onInfoHardwareDisplayMessageEnd");
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        Log.d(TAG, "onInfoHardwareTransactionBegin");
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        Log.d(TAG, "onInfoHardwareTransactionEnd");
    }

    @Override
    public void onInformationAvailable(AstContextType contextType, AstInformationKey key, Object value) {
        Log.d(TAG, "onInformationAvailable: " + contextType + ", " + key + ", " + value);
    }

    @Override
    public void onPinUnblockBegin() {
        Log.d(TAG, "onPinUnblockBegin");
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int code) {
        Log.d(TAG, "onPinUnblockEnd: " + status + ", " + code);
    }

    @Override
    public void onPropertySynchronization(String propertyName, AstPropertyOwner owner, AstPropertySynchronizationDirection direction, AstStatus status) {
        Log.d(TAG, "onPropertySynchronization: " + propertyName + ", " + owner + ", " + direction + ", " + status);
    }

    @Override
    public void onReActivationEnd(AstStatus status) {
        Log.d(TAG, "onReActivationEnd: " + status);
    }

    @Override
    public void onRegisterMessagingEnd(AstStatus status) {
        Log.d(TAG, "onRegisterMessagingEnd: " + status);
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(AstStatus status) {
        Log.d(TAG, "onRegisterOfflineFunctionsEnd: " + status);
    }

    @Override
    public void onReport(AstDeviceType deviceType, int reportCode) {
        Log.d(TAG, "onReport: " + deviceType + ", " + reportCode);
    }

    @Override
    public void onServerConnection(AstDeviceType deviceType, AstConnectionState state) {
        Log.d(TAG, "onServerConnection: " + deviceType + ", " + state);
    }

    @Override
    public void onSetUserIdEnd(AstStatus status) {
        Log.d(TAG, "onSetUserIdEnd: " + status);
    }

    @Override
    public void onTransportPinBegin(AstCheckPinReason reason) {
        Log.d(TAG, "onTransportPinBegin: " + reason);
    }

    @Override
    public void onTransportPinEnd(AstStatus status) {
        Log.d(TAG, "onTransportPinEnd: " + status);
    }

    @Override
    public void onUrlBlocked(String url, AstUrlBlockedReason reason) {
        Log.d(TAG, "onUrlBlocked: " + url + ", " + reason);
    }
}
