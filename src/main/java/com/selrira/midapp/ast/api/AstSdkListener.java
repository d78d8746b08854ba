/*
 * Declares the callbacks through which the SDK reports to the app. Many flow steps report as a
 * Begin and End pair, where the End carries an AstStatus and often an int code. The busy, hardware
 * display and hardware transaction phases are bracketed the same way, without values.
 * getAppConfigParameter is the only method that returns something to the SDK. BaseSDKListener
 * gives log-only defaults for much of this interface and leaves the flow callbacks and onAlert to
 * a subclass.
 */
package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertySynchronizationDirection;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;

import java.util.List;

/**
 * The app's listener: every step of an SDK flow reaches the app through one of these callbacks,
 * and the SDK reads the app's configuration through getAppConfigParameter.
 */
public interface AstSdkListener {
    /**
     * BaseSDKListener answers this by sending an alert through SdkInterface.doAlert, not by ending
     * the process itself.
     */
    void appExit(int exitCode);

    /**
     * The return type is Object, so what comes back depends on the parameter asked for.
     */
    Object getAppConfigParameter(AstConfigParameter parameter);

    void onActivationBegin(AstDeviceType deviceType);

    void onActivationEnd(AstDeviceType deviceType, AstStatus status);

    /**
     * BaseSDKListener leaves this abstract, so every concrete subclass must handle it.
     */
    void onAlert(AstDeviceType deviceType, int alertCode, int alertValue);

    void onBusyBegin();

    void onBusyEnd();

    void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certificateData);

    void onConnectHwDeviceEnd(AstStatus status);

    void onDeactivateEnd(AstStatus status, List<String> entries);

    void onDetectHwDevicesEnd(AstStatus status, List<String> devices);

    void onDeviceConnection(AstDeviceType deviceType, AstConnectionState state);

    void onDisconnectHwDeviceEnd(AstStatus status);

    void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType messageType);

    void onGetPropertyBegin(AstDeviceType deviceType, AstStatus status);

    /**
     * data arrives as raw bytes along with its AstPropertyType, tag and code; BaseSDKListener logs
     * only the length of data.
     */
    void onGetPropertyEnd(AstDeviceType deviceType, AstStatus status, byte[] data, AstPropertyType propertyType, int tag, int code);

    void onInfoHardwareDisplayMessageBegin();

    void onInfoHardwareDisplayMessageEnd();

    void onInfoHardwareTransactionBegin();

    void onInfoHardwareTransactionEnd();

    void onInformationAvailable(AstContextType contextType, AstInformationKey key, Object value);

    void onLoginBegin(AstDeviceType deviceType, List<String> entries);

    /**
     * The only End callback that brings text and details strings as well as two ints.
     */
    void onLoginEnd(AstDeviceType deviceType, AstStatus status, String text, String details, int code, int extra);

    void onPinChangeBegin(AstDeviceType deviceType, AstStatus status);

    void onPinChangeEnd(AstDeviceType deviceType, AstStatus status, int code);

    void onPinRequiredBegin(AstDeviceType deviceType, AstPinReason reason);

    void onPinRequiredEnd(AstDeviceType deviceType, AstStatus status, int code);

    void onPinUnblockBegin();

    void onPinUnblockEnd(AstStatus status, int code);

    void onPropertySynchronization(String propertyName, AstPropertyOwner owner, AstPropertySynchronizationDirection direction, AstStatus status);

    void onReActivationEnd(AstStatus status);

    void onRegisterMessagingEnd(AstStatus status);

    void onRegisterOfflineFunctionsEnd(AstStatus status);

    void onReport(AstDeviceType deviceType, int reportCode);

    void onServerConnection(AstDeviceType deviceType, AstConnectionState state);

    void onSetPropertyBegin(AstDeviceType deviceType, AstStatus status);

    void onSetPropertyEnd(AstDeviceType deviceType, AstStatus status, int tag, int code);

    void onSetUserIdEnd(AstStatus status);

    void onTransactionBegin(AstDeviceType deviceType, String message, AstConfirmationType confirmationType);

    /**
     * The count comes with the opening callback; onTransactionBlockEnd carries only the device
     * type.
     */
    void onTransactionBlockBegin(AstDeviceType deviceType, int count);

    void onTransactionBlockEnd(AstDeviceType deviceType);

    void onTransactionEnd(AstDeviceType deviceType, AstStatus status);

    void onTransportPinBegin(AstCheckPinReason reason);

    void onTransportPinEnd(AstStatus status);

    /**
     * Gives the URL and an AstUrlBlockedReason; BaseSDKListener logs both.
     */
    void onUrlBlocked(String url, AstUrlBlockedReason reason);
}
