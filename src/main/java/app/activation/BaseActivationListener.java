/*
 * Lets a macro step replace the SDK listener while still passing on every callback it does not
 * handle. Each AstSdkListener callback goes unchanged, with the same arguments, to the replaced
 * listener, and subclasses override only the ones they need. The three AstUpdateListener callbacks
 * go to a separate target instead: the default listener of an UpdateListenerForwarder, and only if
 * one was given. Return values, such as from getAppConfigParameter, come straight back from the
 * replaced listener. The only state is the two references set at construction.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstUpdateListener;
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
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;

import java.util.List;

/**
 * Base of the listeners that take over the SDK's callbacks while a macro step runs (anonymous
 * activation, its revert): every callback they do not handle goes on to the listener they replace,
 * update callbacks to the app's update listener (the forwarder's default).
 */
abstract class BaseActivationListener implements AstSdkListener, AstUpdateListener {
    /**
     * The replaced listener. It must be non-null, since every forwarding method calls it directly.
     * It is protected so a subclass can still forward a callback after handling it.
     */
    protected final AstSdkListener listener;
    /**
     * May be null; then update callbacks reach no one.
     */
    private final UpdateListenerForwarder updateForwarder;

    /**
     * With this constructor the updateForwarder is null, so the three update callbacks are
     * dropped.
     */
    BaseActivationListener(AstSdkListener listener) {
        this(listener, null);
    }

    /**
     * Both references are kept as given, with no null check; a null listener fails only at the
     * first forwarded callback.
     */
    BaseActivationListener(AstSdkListener listener, UpdateListenerForwarder updateForwarder) {
        this.listener = listener;
        this.updateForwarder = updateForwarder;
    }

    /**
     * Exit requests reach the replaced listener even while a step runs.
     */
    @Override
    public void appExit(int exitCode) {
        listener.appExit(exitCode);
    }

    /**
     * The step reads the same configuration as the app: the replaced listener's value is returned
     * as is, null included.
     */
    @Override
    public Object getAppConfigParameter(AstConfigParameter parameter) {
        return listener.getAppConfigParameter(parameter);
    }

    @Override
    public void onActivationBegin(AstDeviceType deviceType) {
        listener.onActivationBegin(deviceType);
    }

    @Override
    public void onActivationEnd(AstDeviceType deviceType, AstStatus status) {
        listener.onActivationEnd(deviceType, status);
    }

    @Override
    public void onAlert(AstDeviceType deviceType, int alertCode, int alertValue) {
        listener.onAlert(deviceType, alertCode, alertValue);
    }

    /**
     * Busy begin and end are forwarded one by one, so the replaced listener sees every pair the
     * SDK sends while the step runs.
     */
    @Override
    public void onBusyBegin() {
        listener.onBusyBegin();
    }

    @Override
    public void onBusyEnd() {
        listener.onBusyEnd();
    }

    @Override
    public void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certificateData) {
        listener.onCertificateDataAvailable(deviceType, certificateData);
    }

    /**
     * Hardware connect, detect and disconnect results go to the replaced listener unchanged, lists
     * included.
     */
    @Override
    public void onConnectHwDeviceEnd(AstStatus status) {
        listener.onConnectHwDeviceEnd(status);
    }

    @Override
    public void onDeactivateEnd(AstStatus status, List<String> entries) {
        listener.onDeactivateEnd(status, entries);
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> devices) {
        listener.onDetectHwDevicesEnd(status, devices);
    }

    @Override
    public void onDeviceConnection(AstDeviceType deviceType, AstConnectionState state) {
        listener.onDeviceConnection(deviceType, state);
    }

    @Override
    public void onDisconnectHwDeviceEnd(AstStatus status) {
        listener.onDisconnectHwDeviceEnd(status);
    }

    @Override
    public void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType messageType) {
        listener.onDisplayMessage(deviceType, message, messageType);
    }

    @Override
    public void onGetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        listener.onGetPropertyBegin(deviceType, status);
    }

    /**
     * The data array is passed on as the same object, not copied; the receiver sees the same
     * bytes.
     */
    @Override
    public void onGetPropertyEnd(AstDeviceType deviceType, AstStatus status, byte[] data, AstPropertyType propertyType, int tag, int code) {
        listener.onGetPropertyEnd(deviceType, status, data, propertyType, tag, code);
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        listener.onInfoHardwareDisplayMessageBegin();
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        listener.onInfoHardwareDisplayMessageEnd();
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        listener.onInfoHardwareTransactionBegin();
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        listener.onInfoHardwareTransactionEnd();
    }

    @Override
    public void onInformationAvailable(AstContextType contextType, AstInformationKey key, Object value) {
        listener.onInformationAvailable(contextType, key, value);
    }

    /**
     * The entries list is handed on as the same object, so changes the receiver makes are visible
     * to the caller.
     */
    @Override
    public void onLoginBegin(AstDeviceType deviceType, List<String> entries) {
        listener.onLoginBegin(deviceType, entries);
    }

    @Override
    public void onLoginEnd(AstDeviceType deviceType, AstStatus status, String text, String details, int code, int extra) {
        listener.onLoginEnd(deviceType, status, text, details, code, extra);
    }

    @Override
    public void onPinChangeBegin(AstDeviceType deviceType, AstStatus status) {
        listener.onPinChangeBegin(deviceType, status);
    }

    @Override
    public void onPinChangeEnd(AstDeviceType deviceType, AstStatus status, int code) {
        listener.onPinChangeEnd(deviceType, status, code);
    }

    /**
     * PIN prompts are not answered here; they reach the replaced listener, which must handle them.
     */
    @Override
    public void onPinRequiredBegin(AstDeviceType deviceType, AstPinReason reason) {
        listener.onPinRequiredBegin(deviceType, reason);
    }

    @Override
    public void onPinRequiredEnd(AstDeviceType deviceType, AstStatus status, int code) {
        listener.onPinRequiredEnd(deviceType, status, code);
    }

    @Override
    public void onPinUnblockBegin() {
        listener.onPinUnblockBegin();
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int code) {
        listener.onPinUnblockEnd(status, code);
    }

    @Override
    public void onPropertySynchronization(String propertyName, AstPropertyOwner owner, AstPropertySynchronizationDirection direction, AstStatus status) {
        listener.onPropertySynchronization(propertyName, owner, direction, status);
    }

    /**
     * Status-only end callbacks such as this pass the AstStatus through untouched; no status is
     * mapped or filtered.
     */
    @Override
    public void onReActivationEnd(AstStatus status) {
        listener.onReActivationEnd(status);
    }

    @Override
    public void onRegisterMessagingEnd(AstStatus status) {
        listener.onRegisterMessagingEnd(status);
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(AstStatus status) {
        listener.onRegisterOfflineFunctionsEnd(status);
    }

    @Override
    public void onReport(AstDeviceType deviceType, int reportCode) {
        listener.onReport(deviceType, reportCode);
    }

    @Override
    public void onServerConnection(AstDeviceType deviceType, AstConnectionState state) {
        listener.onServerConnection(deviceType, state);
    }

    @Override
    public void onSetPropertyBegin(AstDeviceType deviceType, AstStatus status) {
        listener.onSetPropertyBegin(deviceType, status);
    }

    @Override
    public void onSetPropertyEnd(AstDeviceType deviceType, AstStatus status, int tag, int code) {
        listener.onSetPropertyEnd(deviceType, status, tag, code);
    }

    @Override
    public void onSetUserIdEnd(AstStatus status) {
        listener.onSetUserIdEnd(status);
    }

    /**
     * Transaction callbacks, blocks included, are forwarded in the order the SDK calls them;
     * nothing is queued or reordered.
     */
    @Override
    public void onTransactionBegin(AstDeviceType deviceType, String message, AstConfirmationType confirmationType) {
        listener.onTransactionBegin(deviceType, message, confirmationType);
    }

    @Override
    public void onTransactionBlockBegin(AstDeviceType deviceType, int count) {
        listener.onTransactionBlockBegin(deviceType, count);
    }

    @Override
    public void onTransactionBlockEnd(AstDeviceType deviceType) {
        listener.onTransactionBlockEnd(deviceType);
    }

    @Override
    public void onTransactionEnd(AstDeviceType deviceType, AstStatus status) {
        listener.onTransactionEnd(deviceType, status);
    }

    @Override
    public void onTransportPinBegin(AstCheckPinReason reason) {
        listener.onTransportPinBegin(reason);
    }

    @Override
    public void onTransportPinEnd(AstStatus status) {
        listener.onTransportPinEnd(status);
    }

    /**
     * Blocked URLs go to the replaced listener, not to the update target, even though this class
     * also implements AstUpdateListener.
     */
    @Override
    public void onUrlBlocked(String url, AstUrlBlockedReason reason) {
        listener.onUrlBlocked(url, reason);
    }

    /**
     * Update callbacks skip the replaced listener. They go only to the forwarder's default
     * listener, looked up anew at each call, or nowhere when there is no forwarder.
     */
    @Override
    public void onOpenInfoUrlEnd(AstDeviceType deviceId, AstUpdateStatus updateStatus) {
        if (updateForwarder != null) {
            updateForwarder.getDefaultListener().onOpenInfoUrlEnd(deviceId, updateStatus);
        }
    }

    /**
     * Same null check and lookup as onOpenInfoUrlEnd; the status is passed on unchanged.
     */
    @Override
    public void onUpdateBegin(AstDeviceType deviceId, AstUpdateStatus updateStatus) {
        if (updateForwarder != null) {
            updateForwarder.getDefaultListener().onUpdateBegin(deviceId, updateStatus);
        }
    }

    /**
     * All six update details go on unchanged; downloadSize is not checked.
     */
    @Override
    public void onUpdateInformationAvailable(AstDeviceType deviceId, AstStatus status, String updateName, String updateVersion,
                                             AstUpdateType updateType, int downloadSize) {
        if (updateForwarder != null) {
            updateForwarder.getDefaultListener().onUpdateInformationAvailable(deviceId, status, updateName, updateVersion, updateType, downloadSize);
        }
    }
}
