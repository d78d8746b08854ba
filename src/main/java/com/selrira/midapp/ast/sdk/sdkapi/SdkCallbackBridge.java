/*
 * Receives callbacks from native code and forwards each one to a single shared LoggingSdkListener,
 * converting raw int codes into the Ast enum types on the way. dispatchPendingCallbacks fetches
 * one argument array from the static SdkInterface when nb_15() returns -1, then calls each nested
 * dispatch method with elements of it. getCallbackClasses lists the nested classes through
 * ClassNames. Each dispatch wraps its work in a catch of Throwable that logs through LOG and
 * android.util.Log and raises doAlert, so exceptions inside the try do not propagate. Some
 * dispatches also update the SdkInformation singleton or call UpdateDispatcher, and the listener
 * must be set before dispatches arrive or each one ends in its error path.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import static app.activation.LogHelper.LOG;

import app.activation.ClassNames;
import app.activation.ComponentType;
import app.activation.LogHelper;
import app.activation.SdkInformation;
import app.activation.UpdateDispatcher;

import android.util.Log;

import com.selrira.midapp.ast.api.AstLogListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstLogStatus;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertySynchronizationDirection;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;
import com.selrira.midapp.ast.sdk.configuration.ParameterReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * callback bridge class called from native code
 */
public class SdkCallbackBridge {

    /**
     * tag for logging to android log file
     */
    private final static String tag = LogHelper.getTag(SdkCallbackBridge.class);

    /**
     * The callback for the delegation of responses
     */
    protected static LoggingSdkListener callback;

    /**
     * The log listener of the SDK
     */
    protected static AstLogListener logListener;

    /**
     * counter of received log bytes
     */
    protected static int logByteCount = 0;

    /**
     * Interface to the SDK
     */
    private static SdkInterface sdkInterface = new SdkInterface();

    /**
     * Constructor of the callback bridge
     *
     * @param callback
     */
    public SdkCallbackBridge(LoggingSdkListener callback) {
        // Assigns the static field, so every instance shares one listener. Constructing another
        // bridge replaces the listener used by all nested dispatch methods, just as setCallback
        // does.
        SdkCallbackBridge.callback = callback;
    }

    /**
     * set the log listener @see ReceiveLogMessageCallback
     * @param listener
     */
    public static void setLogListener(AstLogListener listener) {
        // Stored statically. While it is null, ReceiveLogMessageCallback drops messages without
        // counting their bytes, so the 16384-byte counter only advances while a listener is set.
        logListener = listener;
    }

    /**
     * Set/change the callback in the callback bridge
     *
     * @param callback
     */
    public static void setCallback(LoggingSdkListener callback) {
        // Replaces the listener for every later dispatch. Passing null makes each listener-based
        // dispatch fail with a NullPointerException, which its catch block logs and turns into an
        // alert.
        SdkCallbackBridge.callback = callback;
    }
    /**
     * Dispatches the pending callbacks retrieved from the SDK,
     * if nb_15() returns -1.
     */
    public static void dispatchPendingCallbacks() {
        //================================================
        // retrieve all callback to be delivered
        //================================================
        //
        if( !(sdkInterface.nb_15() == -1) )
        {
            // Any result other than -1 means nothing is fetched and no dispatch runs on this call.
            return;
        }
        // This one array supplies the arguments for every dispatch below, and each call reads from
        // index 0 upward. The casts happen here, outside the dispatch try blocks. A wrong element
        // type (ClassCastException), a null Integer unboxed to int (NullPointerException) or an
        // array too short for an index therefore throws out of this method and skips the remaining
        // dispatches.
        Object[] pendingArgs = sdkInterface.nb_12(0L);
        //================================
        // send all pending callback by dispatch functions
        //================================
        ActivationBeginCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        // Reads indices 0 and 1 as Integers and passes them as device type and status. Most calls
        // below follow this same Integer-at-front pattern.
        ActivationEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        // Index 1 is cast to the raw List type, so its element type is not checked here and
        // LoginBeginCallback receives it as an unchecked List<String>.
        LoginBeginCallback.dispatch((java.lang.Integer)pendingArgs[0],
                (java.util.List) pendingArgs[1]);
        // This call and GetPropertyEndCallback read the widest range, indices 0 through 5. Here
        // they are cast as two Integers, two Strings and two Integers.
        LoginEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1],
                	(java.lang.String) pendingArgs[2], 
                	(java.lang.String) pendingArgs[3], 
                	(java.lang.Integer)pendingArgs[4], 
                	(java.lang.Integer)pendingArgs[5]);
        ReActivationEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        PinChangeBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        PinChangeEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2]);
        ServerConnectionCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        DeviceConnectionCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        TransactionBlockBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        TransactionBlockEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        TransactionBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.String) pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2]);
        TransactionEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        DisplayMessageCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.String) pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2]);
        // The four InfoHardware dispatches and the busy and pin-unblock-begin dispatches take no
        // arguments. They read nothing from the array and fire on every call that passes the -1
        // check.
        InfoHardwareDisplayMessageBeginCallback.dispatch();
        InfoHardwareDisplayMessageEndCallback.dispatch();
        InfoHardwareTransactionBeginCallback.dispatch();
        InfoHardwareTransactionEndCallback.dispatch();
        PinRequiredBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        PinRequiredEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2]);
        AlertCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2]);
        // Unlike the others, this is a query. Its String array result is discarded here, but the
        // call still builds a ParameterReader, may store the server busy timeout in
        // SdkInformation, and logs or alerts on failure.
        AppConfigParameterGetter.getAppConfigParameter2(
                	(java.lang.Integer)pendingArgs[0]);
        // Index 1 is passed as raw bytes. CertificateDataCallback parses them as X.509, so this
        // call also overwrites the certificate in SdkInformation when parsing succeeds.
        CertificateDataCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(byte[]) pendingArgs[1]);
        TransportPinBeginCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        TransportPinEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        PinUnblockBeginCallback.dispatch();
        PinUnblockEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        SetPropertyBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        SetPropertyEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2], 
                	(java.lang.Integer)pendingArgs[3]);
        GetPropertyBeginCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1]);
        GetPropertyEndCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	(byte[]) pendingArgs[2], 
                	(java.lang.Integer)pendingArgs[3], 
                	(java.lang.Integer)pendingArgs[4], 
                	(java.lang.Integer)pendingArgs[5]);
        // Index 2 is passed as a plain Object. InformationAvailableCallback casts it according to
        // the key in index 1, so its expected type depends on that key.
        InformationAvailableCallback.dispatch((java.lang.Integer)pendingArgs[0], 
                	(java.lang.Integer)pendingArgs[1], 
                	pendingArgs[2]);
        ReportCallback.dispatch((java.lang.Integer)pendingArgs[0], (java
                	.lang.Integer)pendingArgs[1]);
        // Index 1 is again cast to the raw List type without checking its elements, and the same
        // holds for the detect call below.
        DeactivateEndCallback.dispatch((java.lang.Integer)pendingArgs[0], (java
                	.util.List) pendingArgs[1]);
        DetectHwDevicesEndCallback.dispatch((java.lang.Integer)pendingArgs[0], (java
                	.util.List) pendingArgs[1]);
        ConnectHwDeviceEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        DisconnectHwDeviceEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        RegisterOfflineFunctionsEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        // Index 0 is cast to String here, so this call expects a different type at the front of
        // the array than the Integer-led calls.
        PropertySynchronizationCallback.dispatch((java.lang.String) pendingArgs[0],
                	(java.lang.Integer)pendingArgs[1], 
                	(java.lang.Integer)pendingArgs[2], 
                	(java.lang.Integer)pendingArgs[3]);
        BusyBeginCallback.dispatch();
        BusyEndCallback.dispatch();
        SetUserIdEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
        UrlBlockedCallback.dispatch((java.lang.String) pendingArgs[0], (java
                	.lang.Integer)pendingArgs[1]);
        // Besides forwarding, this advances logByteCount when a log listener is set. It can
        // therefore start the logging reset thread from within this method.
        ReceiveLogMessageCallback.dispatch((java.lang.String) pendingArgs[0], (java
                	.lang.Integer)pendingArgs[1]);

        // Last dispatch in the sequence. It still runs if earlier listeners threw, because each
        // dispatch catches its own Throwable.
        RegisterMessagingEndCallback.dispatch((java.lang.Integer)pendingArgs[0]);
    }

    /**
     * Interface function for callback bridge.
     * Get callback class names
     *  
     * @return
     */
    static public Object[][] getCallbackClasses() {
        // Raw list holding whatever ClassNames.getName returns. The add order here differs from
        // the dispatch order and becomes the row order of the result.
        List list = new ArrayList<>();
        list.add(ClassNames.getName(AppConfigParameterGetter.class));
        list.add(ClassNames.getName(ActivationBeginCallback.class));
        list.add(ClassNames.getName(ActivationEndCallback.class));
        list.add(ClassNames.getName(AlertCallback.class));
        list.add(ClassNames.getName(CertificateDataCallback.class));
        list.add(ClassNames.getName(ConnectHwDeviceEndCallback.class));
        list.add(ClassNames.getName(DeactivateEndCallback.class));
        list.add(ClassNames.getName(DetectHwDevicesEndCallback.class));
        list.add(ClassNames.getName(DeviceConnectionCallback.class));
        list.add(ClassNames.getName(DisconnectHwDeviceEndCallback.class));
        list.add(ClassNames.getName(DisplayMessageCallback.class));
        list.add(ClassNames.getName(GetPropertyBeginCallback.class));
        list.add(ClassNames.getName(GetPropertyEndCallback.class));
        list.add(ClassNames.getName(InfoHardwareDisplayMessageBeginCallback.class));
        list.add(ClassNames.getName(InfoHardwareDisplayMessageEndCallback.class));
        list.add(ClassNames.getName(InfoHardwareTransactionBeginCallback.class));
        list.add(ClassNames.getName(InfoHardwareTransactionEndCallback.class));
        list.add(ClassNames.getName(InformationAvailableCallback.class));
        list.add(ClassNames.getName(LoginBeginCallback.class));
        list.add(ClassNames.getName(LoginEndCallback.class));
        list.add(ClassNames.getName(PinChangeBeginCallback.class));
        list.add(ClassNames.getName(PinChangeEndCallback.class));
        list.add(ClassNames.getName(PinRequiredBeginCallback.class));
        list.add(ClassNames.getName(PinRequiredEndCallback.class));
        list.add(ClassNames.getName(PinUnblockBeginCallback.class));
        list.add(ClassNames.getName(PinUnblockEndCallback.class));
        list.add(ClassNames.getName(ReActivationEndCallback.class));
        list.add(ClassNames.getName(ReportCallback.class));
        list.add(ClassNames.getName(ServerConnectionCallback.class));
        list.add(ClassNames.getName(SetPropertyBeginCallback.class));
        list.add(ClassNames.getName(SetPropertyEndCallback.class));
        list.add(ClassNames.getName(TransactionBeginCallback.class));
        list.add(ClassNames.getName(TransactionBlockBeginCallback.class));
        list.add(ClassNames.getName(TransactionBlockEndCallback.class));
        list.add(ClassNames.getName(TransactionEndCallback.class));
        list.add(ClassNames.getName(TransportPinBeginCallback.class));
        list.add(ClassNames.getName(TransportPinEndCallback.class));
        list.add(ClassNames.getName(RegisterOfflineFunctionsEndCallback.class));
        list.add(ClassNames.getName(PropertySynchronizationCallback.class));
        list.add(ClassNames.getName(BusyBeginCallback.class));
        list.add(ClassNames.getName(BusyEndCallback.class));
        list.add(ClassNames.getName(SetUserIdEndCallback.class));
        list.add(ClassNames.getName(UrlBlockedCallback.class));
        list.add(ClassNames.getName(ReceiveLogMessageCallback.class));

        list.add(ClassNames.getName(RegisterMessagingEndCallback.class));

        // Sized exactly to the list (45 entries), so toArray fills this array in place instead of
        // allocating another. Each entry must be an array of references, otherwise storing it in
        // an Object[][] throws ArrayStoreException.
        Object[][] result = new Object[list.size()][];
        list.toArray(result);
        return result;
    }

    /**
     * Is called for received log message notification.
     */
    public static class ReceiveLogMessageCallback {

        /**
         * Is called for received log message notification.
         **/
        static public void dispatch(java.lang.String logMessage, 
                int logStatus)
                {
            // The whole body sits in one try, so a null message (getBytes throws
            // NullPointerException) or a failing listener ends in the alert path instead of
            // returning an exception to native code.
            try {
                // Messages are counted and forwarded only while a log listener is set; with none,
                // the method returns without touching logByteCount.
                if (logListener != null) {
                    // update byte count
                    logByteCount += logMessage.getBytes("UTF-8").length;

                    // The threshold is 16 * 1024 = 16384 UTF-8 bytes since the last reset.
                    // Example: at 16000 bytes, a 500-byte message makes 16500, which starts the
                    // reset thread. The count then goes back to 0, not to the 116-byte overshoot.
                    if (logByteCount >= 16*1024) {
                        // resetLogging runs on a new thread and is not awaited. The current
                        // message is still forwarded below, and the reset may run before or after
                        // the listener sees it. The super.run() call on a Thread built without a
                        // Runnable does nothing, so only resetLogging has an effect.
                        new Thread() {
                            public final void run() {
                                super.run();
                                sdkInterface.resetLogging();
                            };
                        }.start();
                        // Cleared on the calling thread right after the thread starts, so the next
                        // message counts from zero even while the reset is still running.
                        logByteCount = 0;
                    }

                    // AstLogStatus.find converts the native int status into the enum handed to the
                    // listener, after the byte accounting above.
                    logListener.onReceiveLogMessage(logMessage, AstLogStatus.find(logStatus));
                }
            } catch (Throwable t) {
                // This is the error path shared by each dispatch. Code 10141 is set, then the
                // exception, then 10142 on the same builder before log(). The message also goes to
                // the Android log under the fixed tag AstSdk.
                LOG.withTag(tag).withSource("onReceiveLogMessage()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onReceiveLogMessage()", t);
                // The alert always names the virtual device and the JNI listener component, with
                // an SdkExceptionCode specific to this callback. It is sent through a newly
                // created SdkInterface rather than the static one.
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_RECEIVE_LOG_MESSAGE.code);
            }
                }
    }

    /**
     * Is called when an URL of the current request is blocked.
     */
    public static class UrlBlockedCallback {

        /**
         * Is called when an URL of the current request is blocked.
         **/
        static public void dispatch(java.lang.String url, 
                int urlBlockReason)
                {
            try {

                // The url passes through unchanged; only the block reason is converted, with
                // AstUrlBlockedReason.find.
                callback
                .onUrlBlocked(url, AstUrlBlockedReason.find(urlBlockReason));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onUrlBlocked()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onUrlBlocked()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_URL_BLOCKED.code);
            }
                }
    }

    /**
     * Is called at the end of setting a user ID.
     */
    public static class SetUserIdEndCallback {

        /**
         * Is called at the end of setting a user ID.
         **/
        static public void dispatch(int status)
        {
            try {

                // Converts the native status with AstStatus.find. If the listener is null or
                // throws, the catch reports UNCHECKED_EXCEPTION_ON_SET_USER_ID_END.
                callback.onSetUserIdEnd(AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onSetUserIdEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onSetUserIdEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_SET_USER_ID_END.code);
            }
                }
    }

    /**
     * Is called when the generic process is ready to use.
     */
    public static class BusyEndCallback {

        /**
         * Is called when the generic process is ready to use.
         **/
        static public void dispatch()
        {
            try {

                // No arguments are converted, so the only failure sources are a null listener or
                // an exception from onBusyEnd itself.
                callback.onBusyEnd();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onBusyEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onBusyEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_BUSY_END.code);
            }
                }
    }

    /**
     * Is called when the generic process is busy.
     */
    public static class BusyBeginCallback {

        /**
         * Is called when the generic process is busy.
         **/
        static public void dispatch()
        {
            try {

                // Same shape as BusyEndCallback, but it reports failures with the busy-begin
                // exception code.
                callback.onBusyBegin();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onBusyBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onBusyBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_BUSY_BEGIN.code);
            }
                }
    }

    /**
     * Is called when properties are automatically synchronized.
     */
    public static class PropertySynchronizationCallback {

        /**
         * Is called when properties are automatically synchronized.
         **/
        static public void dispatch(java.lang.String prop1, 
                int prop2, 
                int prop3, 
                int prop4)
                {
            try {

                // The name string goes through unchanged. The three ints are converted in order
                // into owner, direction and status enums, with findPropertyOwner, find and find.
                callback
                .onPropertySynchronization(
                        prop1, 
                        AstPropertyOwner.findPropertyOwner(
                                prop2), 
                                AstPropertySynchronizationDirection.find(
                                        prop3), 
                                        AstStatus.find(
                                                prop4));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPropertySynchronization()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPropertySynchronization()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PROPERTY_SYNCHRONIZATION.code);
            }
                }
    }

    /**
     * Is called at the end of registering offline functions.
     */
    public static class RegisterOfflineFunctionsEndCallback {

        /**
         * Is called at the end of registering offline functions.
         **/
        static public void dispatch(int status)
        {
            try {

                // Only the status is converted. Failures are reported with the
                // register-offline-functions exception code.
                callback.onRegisterOfflineFunctionsEnd(
                        AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onRegisterOfflineFunctionsEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onRegisterOfflineFunctionsEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_REGISTER_OFFLINE_FUNCTIONS_END
                        .code);
            }
                }
    }

    /**
     * Is called at the end of a disconnect request.
     */
    public static class DisconnectHwDeviceEndCallback {

        /**
         * Is called at the end of a disconnect request.
         **/
        static public void dispatch(int status)
        {
            try {

                // Converts the status with AstStatus.find. A listener failure raises the
                // disconnect-specific alert code.
                callback.onDisconnectHwDeviceEnd(AstStatus
                        .find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onDisconnectHwDeviceEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onDisconnectHwDeviceEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_DISCONNECT_HW_DEVICE_END.code);
            }
                }
    }

    /**
     * Is called at the end of a connect request.
     */
    public static class ConnectHwDeviceEndCallback {

        /**
         * Is called at the end of a connect request.
         **/
        static public void dispatch(int status)
        {
            try {

                // Mirrors the disconnect callback, but it calls onConnectHwDeviceEnd and uses the
                // connect-specific alert code.
                callback.onConnectHwDeviceEnd(AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onConnectHwDeviceEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onConnectHwDeviceEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_CONNECT_HW_DEVICE_END.code);
            }
                }
    }

    /**
     * Is called at the end of a detect request.
     */
    public static class DetectHwDevicesEndCallback {

        /**
         * Is called at the end of a detect request.
         **/
        static public void dispatch(int status, 
                List<String> deviceIDs)
                {
            try {

                // deviceIDs is passed to the listener as the same list object received from the
                // caller, without copying or filtering.
                callback.onDetectHwDevicesEnd(
                        AstStatus.find(status), 
                        deviceIDs);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onDetectHwDevicesEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onDetectHwDevicesEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_DETECT_HW_DEVICES_END.code);
            }
                }
    }

    /**
     * Is called at the end of a deactivation request.
     */
    public static class DeactivateEndCallback {

        /**
         * Is called at the end of a deactivation request.
         **/
        static public void dispatch(int status, 
                List<String> deviceIDs)
                {
            try {

                // Like the detect callback, it forwards the status enum together with the list
                // exactly as received.
                callback.onDeactivateEnd(AstStatus.find(status),
                        deviceIDs);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onDeactivateEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onDeactivateEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_DEACTIVATE_END.code);
            }
                }
    }

    /**
     * Is called when the internal state information of a device changes.
     */
    public static class ReportCallback {

        /**
         * Is called when the internal state information of a device changes.
         **/
        static public void dispatch(int deviceType, 
                int reportReason)
                {
            try {

                // Only deviceType is converted; reportReason reaches the listener as a raw int.
                callback.onReport(
                        AstDeviceType.find(
                                deviceType), 
                                reportReason);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onReport()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onReport()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_REPORT.code);
            }
                }
    }

    /**
     * Is called if new information is available.
     */
    public static class InformationAvailableCallback {

        /**
         * Is called if new information is available.
         **/
        static public void dispatch(int contextType, 
                int informationKey, 
                java.lang.Object information)
                {

            try {

                // Starts as null, so the UNSUPPORTED_HOST_DEVICE case forwards a null value. Every
                // other handled key assigns it before the break.
                Object value = null;
                // set static information to SdkInformation instance
                switch (AstInformationKey.find(informationKey)) {
                case TENANT_ID:
                    // The tenant id is stored as a String built from the bytes with the platform
                    // default charset, but the listener receives the raw byte array. A value that
                    // is not a byte[] fails the cast before anything is stored.
                    SdkInformation.INSTANCE.getData().setTenantId( new String((byte[])byte[].class.cast(information)) );
                    value = byte[].class.cast(information);
                    break;
                case LOCAL_KS_DEVICE_NAME:
                case DEVICE_SERIAL_NUMBER:
                case DEVICE_HARDWARE_VERSION:
                    // These three keys only forward their bytes and leave SdkInformation
                    // unchanged.
                    value = byte[].class.cast(information);
                    break;
                case UNSUPPORTED_HOST_DEVICE:
                    // value is already null
                    break;
                case SDK_VERSION:
                    // Handled like TENANT_ID: the decoded String goes into SdkInformation, and the
                    // listener receives the original bytes.
                    SdkInformation.INSTANCE.getData().setSdkVersion( new String((byte[])byte[].class.cast(information)) );
                    value = byte[].class.cast(information);
                    break;
                case DEVICE_ID:
                    // The device id arrives boxed as an Integer, and the same object is both
                    // forwarded and stored in SdkInformation. A value of any other type fails the
                    // cast and goes to the catch.
                    value = Integer.class.cast(information);
                    SdkInformation.INSTANCE.getData().setDeviceId( Integer.class.cast(information) );
                    break;
                default:
                    // other information keys are not delegated
                    return;
                }

                // Runs only for handled keys and after any SdkInformation update. A listener that
                // reads SdkInformation here therefore already sees the new tenant id, SDK version
                // or device id.
                callback.onInformationAvailable(
                        AstContextType.find(contextType),
                        AstInformationKey.find(informationKey),
                        value);

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onInformationAvailable()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onInformationAvailable()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_INFORMATION_AVAILABLE.code);
            }


                }
    }

    /**
     * Is called at the end of receiving a public device property from the SDK.
     */
    public static class GetPropertyEndCallback {

        /**
         * Is called at the end of receiving a public device property from the SDK.
         **/
        static public void dispatch(int deviceType, 
                int status, 
                byte[] value, 
                int resultSize, 
                int keyInfoKey, 
                int propertyType)
                {
            try {

                // deviceType, status and resultSize are converted to enums, resultSize through
                // AstPropertyType.findPropertyType. value, keyInfoKey and propertyType are
                // forwarded unchanged.
                callback.onGetPropertyEnd(
                        AstDeviceType.find(
                                deviceType), 
                                AstStatus.find(
                                        status), 
                                        value, 
                                        AstPropertyType.findPropertyType(
                                                resultSize), 
                                                keyInfoKey, propertyType);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onGetPropertyEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onGetPropertyEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_GET_PROPERTY_END.code);
            }
                }
    }

    /**
     * Is called at the start of receiving a public device property from the SDK.
     */
    public static class GetPropertyBeginCallback {

        /**
         * Is called at the start of receiving a public device property from the SDK.
         **/
        static public void dispatch(int deviceType, 
                int status)
                {
            try {

                // Converts both ints, device type and status, before calling onGetPropertyBegin.
                callback.onGetPropertyBegin(
                        AstDeviceType.find(
                                deviceType), 
                                AstStatus.find(
                                        status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onGetPropertyBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onGetPropertyBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_GET_PROPERTY_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of sending a public device property to the SDK.
     */
    public static class SetPropertyEndCallback {

        /**
         * Is called at the end of sending a public device property to the SDK.
         **/
        static public void dispatch(int deviceType, 
                int status, 
                int keyInfoKey, 
                int propertyType)
                {
            try {

                // keyInfoKey and propertyType stay raw ints; only the device type and status are
                // converted.
                callback.onSetPropertyEnd(
                        AstDeviceType.find(
                                deviceType), 
                                AstStatus.find(
                                        status), keyInfoKey, propertyType);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onSetPropertyEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onSetPropertyEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_SET_PROPERTY_END.code);
            }
                }
    }

    /**
     * Is called at the start of sending a public device property to the SDK.
     */
    public static class SetPropertyBeginCallback {

        /**
         * Is called at the start of sending a public device property to the SDK.
         **/
        static public void dispatch(int deviceType, 
                int status)
                {
            try {

                // Same conversion as GetPropertyBeginCallback, but it reports failures with the
                // set-property-begin code.
                callback.onSetPropertyBegin(
                        AstDeviceType.find(
                                deviceType), 
                                AstStatus.find(
                                        status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onSetPropertyBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onSetPropertyBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_SET_PROPERTY_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of a pin unblock (Pin override) process.
     */
    public static class PinUnblockEndCallback {

        /**
         * Is called at the end of a pin unblock (Pin override) process.
         **/
        static public void dispatch(int status, 
                int rfu)
                {
            try {

                // rfu is passed through as a raw int next to the converted status.
                callback.onPinUnblockEnd(AstStatus.find(status),
                        rfu);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinUnblockEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinUnblockEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_UNBLOCK_END.code);
            }
                }
    }

    /**
     * Is called at the start of a pin unblock (Pin override) process.
     */
    public static class PinUnblockBeginCallback {

        /**
         * Is called at the start of a pin unblock (Pin override) process.
         **/
        static public void dispatch()
        {
            try {

                // No arguments; a failure here raises the pin-unblock-begin alert code.
                callback.onPinUnblockBegin();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinUnblockBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinUnblockBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_UNBLOCK_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of a PIN enter or change process.
     */
    public static class TransportPinEndCallback {

        /**
         * Is called at the end of a PIN enter or change process.
         **/
        static public void dispatch(int status)
        {
            try {

                // Converts only the status before calling onTransportPinEnd.
                callback.onTransportPinEnd(AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransportPinEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransportPinEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSPORT_PIN_END.code);
            }
                }
    }

    /**
     * Is called at the start of a PIN enter or change process.
     */
    public static class TransportPinBeginCallback {

        /**
         * Is called at the start of a PIN enter or change process.
         **/
        static public void dispatch(int reason)
        {
            try {

                // The reason is converted with AstCheckPinReason.find, while
                // PinRequiredBeginCallback uses AstPinReason.find for its reason.
                callback.onTransportPinBegin(AstCheckPinReason
                        .find(reason));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransportPinBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransportPinBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSPORT_PIN_BEGIN.code);
            }
                }
    }

    /**
     * Is called to deliver device certificate data.
     */
    public static class CertificateDataCallback {

        /**
         * Is called to deliver device certificate data.
         **/
        static public void dispatch(int deviceType, 
                byte[] certificate)
                {
            try {

                // fill X.509 certificate data into SdkInformation instance
                BufferedInputStream inStream = new BufferedInputStream(
                        new ByteArrayInputStream(certificate));
                // The X.509 CertificateFactory parses DER or PEM bytes from the buffered stream. A
                // null array makes the ByteArrayInputStream constructor throw
                // NullPointerException, and malformed data throws CertificateException; the catch
                // below handles both.
                CertificateFactory cf = CertificateFactory
                        .getInstance("X.509");
                X509Certificate x509Certificate = (X509Certificate) cf
                        .generateCertificate(inStream);
                // Stored before the listener is called, so a listener that reads SdkInformation
                // sees the new certificate. When parsing fails, nothing is stored, the previous
                // certificate stays, and the listener is not called.
                SdkInformation.INSTANCE.getData().setCertificate(x509Certificate);

                // delegate call to SDK user
                callback.onCertificateDataAvailable(
                        AstDeviceType.find(deviceType), certificate);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onCertificateDataAvailable()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onCertificateDataAvailable()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_CERTIFICATE_DATA_AVAILABLE
                        .code);
            }
                }
    }

    /**
     * Is called to get an application config parameter.
     */
    public static class AppConfigParameterGetter {

        /**
         * Is called to get an application config parameter.
         **/
        static public java.lang.String[] getAppConfigParameter2(
                int appConfigParameterId)
                {

            // Declared outside the try so the catch blocks can log parameterName and overwrite
            // dataStrings.
            ParameterReader parameterReader = null;
            AstConfigParameter parameterName = null;
            java.lang.String[] dataStrings = new java.lang.String[0];
            try {

                // A new reader is built for each request from the current shared listener, so a
                // later setCallback affects the next lookup.
                parameterReader = new ParameterReader(
                        callback);
                parameterName = AstConfigParameter
                        .findById(appConfigParameterId);
                // { "" } is the answer for any parameter that reaches default, that is, any id not
                // named in the cases below.
                dataStrings = new java.lang.String[] { "" };

                // If findById returns null, this switch throws NullPointerException. That goes to
                // the Throwable handler, and the method returns null rather than an empty array.
                switch (parameterName) {

                /**
                 * 
                Unsupported parameters
                **/
                case BLUETOOTH_DISABLE_TIMEOUT:
                case LANGUAGE:
                case BROWSER_ERROR_CODES:
                case USER_CREDENTIALS_PATH:
                case WEB_VIEW_BASIC_AUTH:

                    // These five parameters are answered with an empty array. The SdkException
                    // thrown here is caught below and logged with code 10140 and the parameter,
                    // and no alert is raised.
                    throw new SdkException(ComponentType.ROUTER,
                            ErrorCode.UNKNOWN_PARAMETER_ERROR.code);

                    /**
                     * 
                    Return type: String
                    **/
                case CONFIG_BUNDLE:
                case CERTIFICATE_POLICY:
                case WEB_VIEW_ERROR_PAGE:

                    // The String result becomes the only element; a null result gives { null }.
                    String result = parameterReader.getParameter(
                            String.class, parameterName);

                    dataStrings = new java.lang.String[] { result };
                    break;

                    /**
                     * 
                    Return type: Integer
                    **/
                case CONNECTION_RETRY_COUNTER:
                case CONNECTION_RETRY_INTERVAL:

                    // The Integer from getParameter is unboxed into an int, so a null result
                    // throws NullPointerException and the method returns null. Example: a retry
                    // counter of 3 gives { "3" }.
                    int retryValue = parameterReader.getParameter(
                            Integer.class, parameterName);

                    dataStrings = new java.lang.String[] { java.lang.Integer
                            .toString(retryValue) };
                    break;

                    /**
                     * 
                    Return type: Integer
                    **/
                case SERVER_BUSY_TIMEOUT:
                    // Same conversion as the retry values, but the value is also stored in
                    // SdkInformation before it is returned. For example, 30 is stored and returned
                    // as { "30" }.
                    int serverBusyTimeoutValue = parameterReader
                    .getParameter(Integer.class,
                            parameterName);
                    SdkInformation.INSTANCE.getData()
                    .setServerBusyTimeout(serverBusyTimeoutValue);
                    dataStrings = new java.lang.String[] { java.lang.Integer
                            .toString(serverBusyTimeoutValue) };
                    break;

                    /**
                     * 
                    Return type: Boolean
                    **/
                case USE_DEVICE_NAME_HARDWARE:
                case USE_DEVICE_NAME_SOFTWARE:
                case ALLOW_OFFLINE_PIN_VERIFICATION:

                    // The Boolean is unboxed, so null again leads to the Throwable path. true
                    // becomes { "true" } and false becomes { "false" }.
                    boolean flagValue = parameterReader.getParameter(
                            Boolean.class, parameterName);

                    dataStrings = new java.lang.String[] { java.lang.Boolean
                            .toString(flagValue) };
                    break;

                    /**
                     * 
                    Return type: List<String>
                    **/

                case WHITELIST:

                    List<String> stringList = parameterReader
                    .getListParameter(parameterName);
                    // toArray returns an array sized to the list. One entry gives { entry }, and
                    // two or more give an array of that size. An empty list gives an empty array.
                    // A null list throws NullPointerException, which ends
                    // in the Throwable handler and returns null.
                    dataStrings = stringList.toArray(new java.lang.String[0]);
                    break;

                    /**
                     * 
                    Return type: String
                    **/

                case ALLOWED_HOST_DEVICES:

                    // Read as one String and returned as the single element, without splitting it
                    // into separate entries.
                    String allowedHostDevices = parameterReader
                    .getParameter(String.class, parameterName);
                    dataStrings = new String[] {allowedHostDevices};
                    break;

                default:
                    // other parameters: return { "" }

                    break;
                }
            } catch (SdkException e) {
                // Expected-failure path: logged with code 10140 and the parameter, with no Android
                // log entry and no alert. It returns an empty array, so the caller sees zero
                // entries.
                LOG.withTag(tag).withCode(10140)
                .withValue(parameterName).withException(e).log();

                dataStrings = new java.lang.String[0];
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("getAppConfigParameter()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "getAppConfigParameter()", t);

                // null marks an unexpected failure, unlike the empty array of the SdkException
                // path. Callers thus get one of three outcomes: values, an empty array, or null.
                dataStrings = null;

                // The alert uses the config-parameter code and is raised only on this unexpected
                // path, not for unsupported parameters.
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_GET_APP_CONFIG_PARAMETER
                        .code);
            }

            // Non-null unless the Throwable handler ran; an empty array means an SdkException was
            // caught.
            return dataStrings;
                }
    }

    /**
     * Is called when there is an alert that should be shown to the user.
     */
    public static class AlertCallback {

        /**
         * Is called when there is an alert that should be shown to the user.
         **/
        static public void dispatch(int deviceType, 
                int alertCode, 
                int messageLines)
                {

            try {

                // deviceType is converted; alertCode and messageLines are forwarded as raw ints.
                callback.onAlert(AstDeviceType.find(deviceType), alertCode, messageLines);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onAlert()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onAlert()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_ALERT.code);
            }
                }
    }

    /**
     * Is called at the end of a pin enter process.
     */
    public static class PinRequiredEndCallback {

        /**
         * Is called at the end of a pin enter process.
         **/
        static public void dispatch(int deviceType, 
                int status, 
                int errorCounterStatus)
                {
            try {

                // errorCounterStatus passes through unchanged next to the converted device type
                // and status.
                callback.onPinRequiredEnd(AstDeviceType
                        .find(deviceType), AstStatus.find(status),
                        errorCounterStatus);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinRequiredEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinRequiredEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_REQUIRED_END.code);
            }
                }
    }

    /**
     * Is called at the begin of a pin enter process.
     */
    public static class PinRequiredBeginCallback {

        /**
         * Is called at the begin of a pin enter process.
         **/
        static public void dispatch(int deviceType, 
                int reason)
                {
            try {

                // Converts the reason with AstPinReason.find and the device type with
                // AstDeviceType.find.
                callback.onPinRequiredBegin(
                        AstDeviceType.find(deviceType),
                        AstPinReason.find(reason));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinRequiredBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinRequiredBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_REQUIRED_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of an internal hardware transaction.
     */
    public static class InfoHardwareTransactionEndCallback {

        /**
         * Is called at the end of an internal hardware transaction.
         **/
        static public void dispatch()
        {
            try {
                // No arguments; the listener call is the only step, and a failure raises the
                // info-hardware-transaction-end code.
                callback.onInfoHardwareTransactionEnd();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onInfoHardwareTransactionEnd()")
                .withCode(10141).withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onInfoHardwareTransactionEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_TRANSACTION_END
                        .code);
            }
                }
    }

    /**
     * Is called at the begin of an internal hardware transaction.
     */
    public static class InfoHardwareTransactionBeginCallback {

        /**
         * Is called at the begin of an internal hardware transaction.
         **/
        static public void dispatch()
        {
            try {
                // Counterpart of the transaction-end callback, with its own begin alert code.
                callback.onInfoHardwareTransactionBegin();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onInfoHardwareTransactionBegin()")
                .withCode(10141).withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onInfoHardwareTransactionBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_TRANSACTION_BEGIN
                        .code);
            }
                }
    }

    /**
     * Is called at the end of a display message interaction with the user for information purposes.
     */
    public static class InfoHardwareDisplayMessageEndCallback {

        /**
         * Is called at the end of a display message interaction with the user for information purposes.
         **/
        static public void dispatch()
        {

            try {
                // No conversion; a failure is reported with the display-message-end code.
                callback.onInfoHardwareDisplayMessageEnd();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onInfoHardwareDisplayMessageEnd()")
                .withCode(10141).withException(t).withCode(10142)
                .log();
                Log.e("AstSdk", "Uncaught exception in " + "onInfoHardwareDisplayMessageEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_DISPLAY_MESSAGE_END
                        .code);
            }
                }
    }

    /**
     * Is called at the begin of a display message interaction with the user for information purposes.
     */
    public static class InfoHardwareDisplayMessageBeginCallback {

        /**
         * Is called at the begin of a display message interaction with the user for information purposes.
         **/
        static public void dispatch()
        {

            try {
                // Counterpart of the display-message-end callback, with the begin alert code.
                callback.onInfoHardwareDisplayMessageBegin();
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onInfoHardwareDisplayMessageBegin()")
                .withCode(10141).withException(t).withCode(10142)
                .log();
                Log.e("AstSdk", "Uncaught exception in " + "onInfoHardwareDisplayMessageBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_INFO_HARDWARE_DISPLAY_MESSAGE_BEGIN
                        .code);
            }
                }
    }

    /**
     * Is called on message display for user interactions.
     */
    public static class DisplayMessageCallback {

        /**
         * Is called on message display for user interactions.
         **/
        static public void dispatch(int deviceType, 
                java.lang.String message, 
                int footerInfo)
                {

            try {

                // footerInfo is converted with AstMessageType.find, and the message string is
                // forwarded as is.
                callback.onDisplayMessage(
                        AstDeviceType.find(deviceType), message,
                        AstMessageType.find(footerInfo));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onDisplayMessage()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onDisplayMessage()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_DISPLAY_MESSAGE.code);
            }
                }
    }

    /**
     * Is called at the end of a transaction.
     */
    public static class TransactionEndCallback {

        /**
         * Is called at the end of a transaction.
         **/
        static public void dispatch(int deviceType, 
                int status)
                {
            try {

                // Converts both device type and status before calling onTransactionEnd.
                callback.onTransactionEnd(AstDeviceType.find(
                        deviceType), AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransactionEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransactionEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSACTION_END.code);
            }
                }
    }

    /**
     * Is called at the begin of a transaction.
     */
    public static class TransactionBeginCallback {

        /**
         * Is called at the begin of a transaction.
         **/
        static public void dispatch(int deviceType, 
                java.lang.String challenge, 
                int confirmationType)
                {
            try {

                // The challenge string passes through unchanged, and confirmationType is converted
                // with AstConfirmationType.find.
                callback.onTransactionBegin(AstDeviceType.find(
                        deviceType), challenge,
                        AstConfirmationType.find(confirmationType));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransactionBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransactionBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSACTION_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of a transaction block.
     */
    public static class TransactionBlockEndCallback {

        /**
         * Is called at the end of a transaction block.
         **/
        static public void dispatch(
                int transactionBlockType)
                {
            try {

                // The single int is converted with AstDeviceType.find before it reaches
                // onTransactionBlockEnd.
                callback.onTransactionBlockEnd(AstDeviceType
                        .find(transactionBlockType));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransactionBlockEnd()")
                .withCode(10141).withException(t).withCode(10142)
                .log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransactionBlockEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSACTION_BLOCK_END.code);
            }
                }
    }

    /**
     * Is called at the begin of a transaction block.
     */
    public static class TransactionBlockBeginCallback {

        /**
         * Is called at the begin of a transaction block.
         **/
        static public void dispatch(int deviceType, 
                int transactionBlockType)
                {
            try {

                // transactionBlockType stays a raw int here, while deviceType is converted.
                callback.onTransactionBlockBegin(AstDeviceType
                        .find(deviceType), transactionBlockType);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onTransactionBlockBegin()")
                .withCode(10141).withException(t).withCode(10142)
                .log();
                Log.e("AstSdk", "Uncaught exception in " + "onTransactionBlockBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_TRANSACTION_BLOCK_BEGIN.code);
            }
                }
    }

    /**
     * Any change of the connection status of a device.
     */
    public static class DeviceConnectionCallback {

        /**
         * Any change of the connection status of a device.
         **/
        static public void dispatch(int deviceType, 
                int connectionState)
                {
            try {

                // The connection state int becomes an AstConnectionState for the listener.
                callback.onDeviceConnection(
                        AstDeviceType.find(deviceType),
                        AstConnectionState.find(connectionState));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onDeviceConnection()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onDeviceConnection()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_DEVICE_CONNECTION.code);
            }
                }
    }

    /**
     * Is called to indicate any change of the connection status of a host device to the activation server.
     */
    public static class ServerConnectionCallback {

        /**
         * Is called to indicate any change of the connection status of a host device to the activation server.
         **/
        static public void dispatch(int deviceType, 
                int connectionState)
                {
            try {

                // Same conversions as DeviceConnectionCallback, but it calls onServerConnection
                // and uses its own alert code.
                callback.onServerConnection(AstDeviceType
                        .find(deviceType), AstConnectionState
                        .find(connectionState));

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onServerConnection()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onServerConnection()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_SERVER_CONNECTION.code);
            }
                }
    }

    /**
     * Is called at the end of the user-initiated password change.
     */
    public static class PinChangeEndCallback {

        /**
         * Is called at the end of the user-initiated password change.
         **/
        static public void dispatch(int deviceType, 
                int status, 
                int rfu)
                {
            try {

                // rfu is forwarded as a raw int after the converted device type and status.
                callback.onPinChangeEnd(AstDeviceType.find(
                        deviceType), AstStatus.find(status), rfu);
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinChangeEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinChangeEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_CHANGE_END.code);
            }
                }
    }

    /**
     * Is called at the start of the user-initiated password change.
     */
    public static class PinChangeBeginCallback {

        /**
         * Is called at the start of the user-initiated password change.
         **/
        static public void dispatch(int deviceType, 
                int rfu)
                {
            try {

                // The second argument is converted with AstStatus.find before it reaches
                // onPinChangeBegin.
                callback.onPinChangeBegin(
                        AstDeviceType.find(deviceType),
                        AstStatus.find(rfu));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onPinChangeBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onPinChangeBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_PIN_CHANGE_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of a reactivation request.
     */
    public static class ReActivationEndCallback {

        /**
         * Is called at the end of a reactivation request.
         **/
        static public void dispatch(int status)
        {
            try {

                // The listener runs first. If it throws, the update report below is skipped and
                // the catch raises UNCHECKED_EXCEPTION_ON_RE_ACTIVATION_END.
                callback.onReActivationEnd(AstStatus.find(status));

                /**
                 * If an update is pending, report it
                 */
                if (AstStatus.find(status).equals(
                        AstStatus.UPDATE_AVAILABLE)
                        || AstStatus.find(status).equals(
                                AstStatus.UPDATE_NECESSARY)) {
                    // Always reported for VIRTUALDEVICE, since this callback carries no device
                    // type. Both UPDATE_AVAILABLE and UPDATE_NECESSARY trigger it.
                    UpdateDispatcher
                    .onReportUpdate(AstDeviceType.VIRTUALDEVICE);
                }

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onReActivationEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onReActivationEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_RE_ACTIVATION_END.code);
            }
                }
    }

    /**
     * Is called at the end of a login request.
     */
    public static class LoginEndCallback {

        /**
         * Is called at the end of a login request.
         **/
        static public void dispatch(int deviceType, 
                int status, 
                java.lang.String username, 
                java.lang.String tenantId, 
                int policyMaxPINLen, 
                int policyMinPINLen)
                {
            try {

                // The listener is called before SdkInformation is cleared, so during onLoginEnd it
                // still holds the previous certificate and tenant id. If the listener throws,
                // neither the clearing nor the update report runs.
                callback.onLoginEnd(AstDeviceType.find(deviceType),
                        AstStatus.find(status), username, tenantId,
                        policyMaxPINLen, policyMinPINLen);

                /**
                 * Unless the status is OK or UPDATE_AVAILABLE, the
                 * certificate and tenantID in the SdkInformation object are
                 * set to null.
                 */
                if (!(AstStatus.find(status).equals(AstStatus.UPDATE_AVAILABLE))
                        && !(AstStatus.find(status)
                                .equals(AstStatus.OK)))
                {
                    // Reached for each status other than OK and UPDATE_AVAILABLE, including
                    // UPDATE_NECESSARY, which therefore both clears the data and reports an update
                    // below. If AstStatus.find returns null, the equals call throws and the catch
                    // handles it after the listener has already run.
                    SdkInformation.INSTANCE.getData()
                    .setCertificate(null);
                    SdkInformation.INSTANCE.getData().setTenantId(null);
                }

                /**
                 * If an update is pending, report it
                 */
                if (AstStatus.find(status).equals(
                        AstStatus.UPDATE_AVAILABLE)
                        || AstStatus.find(status).equals(
                                AstStatus.UPDATE_NECESSARY)) {
                    // Reported with the login's own device type, unlike the reactivation path,
                    // which always uses VIRTUALDEVICE.
                    UpdateDispatcher
                    .onReportUpdate(AstDeviceType.find(deviceType));
                }

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onLoginEnd()").withCode(10141).withException(t)
                .withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onLoginEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_LOGIN_END.code);
            }
                }
    }

    /**
     * Is called at the begin of a login request.
     */
    public static class LoginBeginCallback {

        /**
         * Is called at the begin of a login request.
         **/
        static public void dispatch(int deviceType, 
                List<String> usernameList)
                {
            try {

                // usernameList is forwarded as the same list object, next to the converted device
                // type.
                callback.onLoginBegin(AstDeviceType.find(
                        deviceType), usernameList);

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onLoginBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onLoginBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_LOGIN_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of an activation request.
     */
    public static class ActivationEndCallback {

        /**
         * Is called at the end of an activation request.
         **/
        static public void dispatch(int deviceType, 
                int status)
                {
            try {

                // deliver activation result
                callback.onActivationEnd(AstDeviceType.find(
                        deviceType), AstStatus.find(status));

                /**
                 * If an update is pending, report it
                 */
                if (AstStatus.find(status).equals(
                        AstStatus.UPDATE_AVAILABLE)
                        || AstStatus.find(status).equals(
                                AstStatus.UPDATE_NECESSARY)) {
                    // Reported with the activation's own device type for UPDATE_AVAILABLE or
                    // UPDATE_NECESSARY; skipped when the listener threw.
                    UpdateDispatcher
                    .onReportUpdate(AstDeviceType.find(deviceType));
                }

            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onActivationEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onActivationEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_ACTIVATION_END.code);
            }
                }
    }

    /**
     * Is called at the begin of an activation request.
     */
    public static class ActivationBeginCallback {

        /**
         * Is called at the begin of an activation request.
         **/
        static public void dispatch(int deviceType)
        {
            try {

                // Only the device type is converted before onActivationBegin is called.
                callback.onActivationBegin(AstDeviceType.find(
                        deviceType));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onActivationBegin()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onActivationBegin()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_ACTIVATION_BEGIN.code);
            }
                }
    }

    /**
     * Is called at the end of a register request.
     */
    public static class RegisterMessagingEndCallback {

        /**
         * Is called at the end of a register request.
         **/
        static public void dispatch(int status)
        {
            try {

                // Converts the status with AstStatus.find. A failure raises the register-messaging
                // alert code.
                callback.onRegisterMessagingEnd(AstStatus.find(status));
            } catch (Throwable t) {
                LOG.withTag(tag).withSource("onRegisterMessagingEnd()").withCode(10141)
                .withException(t).withCode(10142).log();
                Log.e("AstSdk", "Uncaught exception in " + "onRegisterMessagingEnd()", t);
                new SdkInterface().doAlert(
                        AstDeviceType.VIRTUALDEVICE.getKey(),
                        ComponentType.JNI_SDK_LISTENER.getCode(),
                        SdkExceptionCode.UNCHECKED_EXCEPTION_ON_REGISTER_MESSAGING_END_MESSAGE.code);
            }
        }
    }
}
