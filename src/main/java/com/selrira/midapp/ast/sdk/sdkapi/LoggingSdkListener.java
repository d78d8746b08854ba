/*
 * Decorator for AstSdkListener: each callback writes one log line through LogHelper, then passes
 * the same arguments on to the current delegate and returns its result where there is one. The
 * delegate starts as the listener given to the constructor; setListener replaces it, and null
 * restores that default. Every log line chains numbered message ids with argument values under the
 * class tag. Byte arrays, device lists, login details and free-form values stay out of the log,
 * and display and transaction texts appear only as their byte length.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.LogHelper;

import com.selrira.midapp.ast.api.AstSdkListener;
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
 * Logs every SDK callback and forwards it to the current listener
 * (the default listener unless another one was set).
 */
public class LoggingSdkListener implements AstSdkListener {
    /**
     * One tag, derived from this class, is used for every line written here.
     */
    private static final String TAG = LogHelper.tagFor(LoggingSdkListener.class);
    /**
     * Final, so setListener(null) always returns to the same object.
     */
    private final AstSdkListener defaultListener;
    /**
     * Delegate that every callback is forwarded to; it is read afresh on each call, so a swap
     * affects the next callback onward.
     */
    private AstSdkListener listener;

    public LoggingSdkListener(AstSdkListener defaultListener) {
        this.defaultListener = defaultListener;
        // Both fields start as the same object.
        this.listener = defaultListener;
    }

    public final AstSdkListener getDefaultListener() {
        return this.defaultListener;
    }

    public final void setListener(AstSdkListener listener) {
        // Null means reset rather than clear, so listener is never null while the default isn't.
        if (listener == null) {
            this.listener = defaultListener;
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void appExit(int exitCode) {
        // Each builder call adds one piece: message(id) a fixed message, append or appendInt a
        // value, and log() writes the line. Logging comes before forwarding, so the line is
        // written even if the delegate then throws.
        LogHelper.LOG.withTag(TAG).message(10118).appendInt(exitCode).message(10119).log();
        listener.appExit(exitCode);
    }

    @Override
    public Object getAppConfigParameter(AstConfigParameter parameter) {
        LogHelper.LOG.withTag(TAG).message(10075).append(parameter).message(10076).log();
        // The delegate's return value is passed back unchanged and is not logged.
        return listener.getAppConfigParameter(parameter);
    }

    @Override
    public void onActivationBegin(AstDeviceType deviceType) {
        // Begin and end callbacks such as this one and onActivationEnd each log their own line, so
        // both ends of an operation show up in the log.
        LogHelper.LOG.withTag(TAG).message(10027).append(deviceType).message(10028).log();
        listener.onActivationBegin(deviceType);
    }

    @Override
    public void onActivationEnd(AstDeviceType deviceType, AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10029).append(deviceType).message(10030).append(status).message(10031).log();
        listener.onActivationEnd(deviceType, status);
    }

    @Override
    public void onAlert(AstDeviceType deviceType, int alertCode, int alertValue) {
        // Both integer codes are logged with appendInt after the device type.
        LogHelper.LOG.withTag(TAG).message(10071).append(deviceType).message(10072).appendInt(alertCode).message(10073).appendInt(alertValue).message(10074).log();
        listener.onAlert(deviceType, alertCode, alertValue);
    }

    @Override
    public void onBusyBegin() {
        // Callbacks without arguments log a single message before forwarding.
        LogHelper.LOG.withTag(TAG).message(10134).log();
        listener.onBusyBegin();
    }

    @Override
    public void onBusyEnd() {
        LogHelper.LOG.withTag(TAG).message(10135).log();
        listener.onBusyEnd();
    }

    @Override
    public void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certificateData) {
        // Only the device type is logged; the certificate bytes go to the delegate untouched.
        LogHelper.LOG.withTag(TAG).message(10077).append(deviceType).message(10078).log();
        listener.onCertificateDataAvailable(deviceType, certificateData);
    }

    @Override
    public void onConnectHwDeviceEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10114).append(status).message(10115).log();
        listener.onConnectHwDeviceEnd(status);
    }

    @Override
    public void onDeactivateEnd(AstStatus status, List<String> entries) {
        // Each entry gets a ", " prefix, so ["a", "b"] becomes ", a, b". The loop runs before
        // forwarding, so a null list throws here and the delegate is never called.
        StringBuilder builder = new StringBuilder();
        for (String entry : entries) {
            builder.append(", ").append(entry);
        }

        // The joined entries follow the status through plain append, whereas onLoginBegin uses
        // appendText for the same kind of string.
        LogHelper.LOG.withTag(TAG).message(10110).append(status).append(builder.toString()).message(10111).log();
        listener.onDeactivateEnd(status, entries);
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> devices) {
        // The device names are forwarded but not logged.
        LogHelper.LOG.withTag(TAG).message(10112).append(status).message(10113).log();
        listener.onDetectHwDevicesEnd(status, devices);
    }

    @Override
    public void onDeviceConnection(AstDeviceType deviceType, AstConnectionState state) {
        // The device type and new connection state are logged; onServerConnection follows the same
        // pattern for the server side.
        LogHelper.LOG.withTag(TAG).message(10049).append(deviceType).message(10050).append(state).message(10051).log();
        listener.onDeviceConnection(deviceType, state);
    }

    @Override
    public void onDisconnectHwDeviceEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10116).append(status).message(10117).log();
        listener.onDisconnectHwDeviceEnd(status);
    }

    @Override
    public void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType messageType) {
        // only the length of the message is logged, not its content
        int messageLength = (message != null && message.getBytes() != null) ? message.getBytes().length : 0;
        LogHelper.LOG.withTag(TAG).message(10059).append(deviceType).message(10060).appendInt(messageLength).message(10061).log();
        listener.onDisplayMessage(deviceType, message, messageType);
    }

    @Override
    public void onGetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10098).append(deviceType).message(10099).append(status).message(10100).log();
        listener.onGetPropertyBegin(deviceType, status);
    }

    @Override
    public void onGetPropertyEnd(AstDeviceType deviceType, AstStatus status, byte[] data, AstPropertyType propertyType, int tag, int code) {
        // Of the six arguments only device type and status are logged; the data bytes, property
        // type, tag and code are only forwarded.
        LogHelper.LOG.withTag(TAG).message(10101).append(deviceType).message(10102).append(status).message(10103).log();
        listener.onGetPropertyEnd(deviceType, status, data, propertyType, tag, code);
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        LogHelper.LOG.withTag(TAG).message(10125).log();
        listener.onInfoHardwareDisplayMessageBegin();
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        LogHelper.LOG.withTag(TAG).message(10126).log();
        listener.onInfoHardwareDisplayMessageEnd();
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        LogHelper.LOG.withTag(TAG).message(10062).log();
        listener.onInfoHardwareTransactionBegin();
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        LogHelper.LOG.withTag(TAG).message(10063).log();
        listener.onInfoHardwareTransactionEnd();
    }

    @Override
    public void onInformationAvailable(AstContextType contextType, AstInformationKey key, Object value) {
        // The value, of any type, is not logged; only the context type and key are.
        LogHelper.LOG.withTag(TAG).message(10104).append(contextType).message(10105).append(key).message(10106).log();
        listener.onInformationAvailable(contextType, key, value);
    }

    @Override
    public void onLoginBegin(AstDeviceType deviceType, List<String> entries) {
        // Joined the same way as in onDeactivateEnd, so ["x"] becomes ", x", and the list likewise
        // must not be null.
        StringBuilder builder = new StringBuilder();
        for (String entry : entries) {
            builder.append(", ").append(entry);
        }

        LogHelper.LOG.withTag(TAG).message(10032).append(deviceType).appendText(builder.toString()).message(10033).log();
        listener.onLoginBegin(deviceType, entries);
    }

    @Override
    public void onLoginEnd(AstDeviceType deviceType, AstStatus status, String text, String details, int code, int extra) {
        // Text, details, code and extra are forwarded but kept out of the log.
        LogHelper.LOG.withTag(TAG).message(10034).append(deviceType).message(10035).append(status).message(10036).log();
        listener.onLoginEnd(deviceType, status, text, details, code, extra);
    }

    @Override
    public void onPinChangeBegin(AstDeviceType deviceType, AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10039).append(deviceType).message(10040).append(status).message(10041).log();
        listener.onPinChangeBegin(deviceType, status);
    }

    @Override
    public void onPinChangeEnd(AstDeviceType deviceType, AstStatus status, int code) {
        LogHelper.LOG.withTag(TAG).message(10042).append(deviceType).message(10043).append(status).message(10044).appendInt(code).message(10045).log();
        listener.onPinChangeEnd(deviceType, status, code);
    }

    @Override
    public void onPinRequiredBegin(AstDeviceType deviceType, AstPinReason reason) {
        LogHelper.LOG.withTag(TAG).message(10064).append(deviceType).message(10065).append(reason).message(10066).log();
        listener.onPinRequiredBegin(deviceType, reason);
    }

    @Override
    public void onPinRequiredEnd(AstDeviceType deviceType, AstStatus status, int code) {
        LogHelper.LOG.withTag(TAG).message(10067).append(deviceType).message(10068).append(status).message(10069).appendInt(code).message(10070).log();
        listener.onPinRequiredEnd(deviceType, status, code);
    }

    @Override
    public void onPinUnblockBegin() {
        LogHelper.LOG.withTag(TAG).message(10086).log();
        listener.onPinUnblockBegin();
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int code) {
        // The code follows the status and is logged as an integer.
        LogHelper.LOG.withTag(TAG).message(10087).append(status).message(10088).appendInt(code).message(10089).log();
        listener.onPinUnblockEnd(status, code);
    }

    @Override
    public void onPropertySynchronization(String propertyName, AstPropertyOwner owner, AstPropertySynchronizationDirection direction, AstStatus status) {
        // The property name goes through appendText; owner, direction and status go through
        // append.
        LogHelper.LOG.withTag(TAG).message(10129).appendText(propertyName).message(10130).append(owner).message(10131).append(direction).message(10132).append(status).message(10133).log();
        listener.onPropertySynchronization(propertyName, owner, direction, status);
    }

    @Override
    public void onReActivationEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10037).append(status).message(10038).log();
        listener.onReActivationEnd(status);
    }

    @Override
    public void onRegisterMessagingEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10138).append(status).message(10139).log();
        listener.onRegisterMessagingEnd(status);
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10127).append(status).message(10128).log();
        listener.onRegisterOfflineFunctionsEnd(status);
    }

    @Override
    public void onReport(AstDeviceType deviceType, int reportCode) {
        // The report code is logged as an integer next to the device type.
        LogHelper.LOG.withTag(TAG).message(10107).append(deviceType).message(10108).appendInt(reportCode).message(10109).log();
        listener.onReport(deviceType, reportCode);
    }

    @Override
    public void onServerConnection(AstDeviceType deviceType, AstConnectionState state) {
        LogHelper.LOG.withTag(TAG).message(10046).append(deviceType).message(10047).append(state).message(10048).log();
        listener.onServerConnection(deviceType, state);
    }

    @Override
    public void onSetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10090).append(deviceType).message(10091).append(status).message(10092).log();
        listener.onSetPropertyBegin(deviceType, status);
    }

    @Override
    public void onSetPropertyEnd(AstDeviceType deviceType, AstStatus status, int tag, int code) {
        // Tag and code are logged here, unlike onGetPropertyEnd, which leaves them out.
        LogHelper.LOG.withTag(TAG).message(10093).append(deviceType).message(10094).append(status).message(10095).appendInt(tag).message(10096).appendInt(code).message(10097).log();
        listener.onSetPropertyEnd(deviceType, status, tag, code);
    }

    @Override
    public void onSetUserIdEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10136).append(status).message(10137).log();
        listener.onSetUserIdEnd(status);
    }

    @Override
    public void onTransactionBegin(AstDeviceType deviceType, String message, AstConfirmationType confirmationType) {
        // only the length of the transaction text is logged, not its content
        int messageLength = (message != null && message.getBytes() != null) ? message.getBytes().length : 0;
        LogHelper.LOG.withTag(TAG).message(10052).append(deviceType).message(10053).appendInt(messageLength).message(10054).append(confirmationType).message(10055).log();
        listener.onTransactionBegin(deviceType, message, confirmationType);
    }

    @Override
    public void onTransactionBlockBegin(AstDeviceType deviceType, int count) {
        LogHelper.LOG.withTag(TAG).message(10120).append(deviceType).message(10121).appendInt(count).message(10122).log();
        // The count is logged with appendInt; onTransactionBlockEnd logs only the device type.
        listener.onTransactionBlockBegin(deviceType, count);
    }

    @Override
    public void onTransactionBlockEnd(AstDeviceType deviceType) {
        LogHelper.LOG.withTag(TAG).message(10123).append(deviceType).message(10124).log();
        listener.onTransactionBlockEnd(deviceType);
    }

    @Override
    public void onTransactionEnd(AstDeviceType deviceType, AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10056).append(deviceType).message(10057).append(status).message(10058).log();
        listener.onTransactionEnd(deviceType, status);
    }

    @Override
    public void onTransportPinBegin(AstCheckPinReason reason) {
        // The reason is logged here, while the matching end callback logs only its status.
        LogHelper.LOG.withTag(TAG).message(10082).append(reason).message(10083).log();
        listener.onTransportPinBegin(reason);
    }

    @Override
    public void onTransportPinEnd(AstStatus status) {
        LogHelper.LOG.withTag(TAG).message(10084).append(status).message(10085).log();
        listener.onTransportPinEnd(status);
    }

    @Override
    public void onUrlBlocked(String url, AstUrlBlockedReason reason) {
        // The URL goes through appendUrl rather than appendText.
        LogHelper.LOG.withTag(TAG).message(10079).appendUrl(url).message(10080).append(reason).message(10081).log();
        listener.onUrlBlocked(url, reason);
    }
}
