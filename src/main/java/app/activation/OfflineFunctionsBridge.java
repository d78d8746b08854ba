/*
 * Receives offline-function results from the native side and forwards them to one static listener.
 * The native side calls the static dispatch method of each of the four nested classes; dispatch
 * turns the status int into an AstStatus with findOrMiss and calls the matching listener method.
 * getCallbackClasses tells the native side, per class, its JNI name, method name and signature.
 * Any Throwable from the listener is logged and reported back through alert, and a callback that
 * arrives while no listener is set fails with a NullPointerException inside the same try.
 */
package app.activation;

import com.selrira.midapp.ast.api.AstOfflineFunctionsListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks of the offline functions, called from the native side and passed on to the listener
 * given to AstSdk.doRegisterOfflineFunctions. A listener that throws is reported as an alert of
 * component JNI_OFFLINE_FUNCTIONS_LISTENER with the callback's number.
 */
public class OfflineFunctionsBridge {
    private static final String TAG = LogHelper.tagFor(OfflineFunctionsBridge.class);

    /**
     * Shared by all instances: each constructor overwrites it, so the bridge built last receives
     * every callback until init clears it.
     */
    static AstOfflineFunctionsListener listener;

    public OfflineFunctionsBridge(AstOfflineFunctionsListener listener) {
        OfflineFunctionsBridge.listener = listener;
    }

    /**
     * At SDK creation: the listener of an earlier SDK is dropped.
     */
    public static void init() {
        listener = null;
    }

    /**
     * Example: a throw in GenerateOtpEndCallback logs "#3" followed by the exception text at
     * warning level, because an error was set on the entry, then sends the virtual device key, the
     * component code and 3 to the native alert.
     */
    private static void alert(Throwable thrown, int callback) {
        LogHelper.LOG.tag(TAG).code(callback).error(thrown).log();
        new SdkInterface().doAlert(AstDeviceType.VIRTUALDEVICE.getKey(), ComponentType.JNI_OFFLINE_FUNCTIONS_LISTENER.getCode(), callback);
    }

    public static class ProvidePinEndCallback {
        /**
         * dispatch must stay the only public static method of its class, since ClassNames takes
         * the first one found and getDeclaredMethods has no fixed order; this one maps to
         * "(III)V".
         */
        public static void dispatch(int status, int retryCounter, int code) {
            try {
                listener.onProvidePinEnd(AstStatus.findOrMiss(status), retryCounter, code);
            } catch (Throwable t) {
                alert(t, 1);
            }
        }
    }

    public static class GetReSynchronizationDataEndCallback {
        /**
         * Its entry signature is "(I[BI)V"; the byte array reaches the listener unchanged.
         */
        public static void dispatch(int status, byte[] data, int code) {
            try {
                listener.onGetReSynchronizationDataEnd(AstStatus.findOrMiss(status), data, code);
            } catch (Throwable t) {
                alert(t, 2);
            }
        }
    }

    public static class GenerateOtpEndCallback {
        public static void dispatch(int status, byte[] otp) {
            try {
                listener.onGenerateOtpEnd(AstStatus.findOrMiss(status), otp);
            } catch (Throwable t) {
                alert(t, 3);
            }
        }
    }

    public static class GenerateSecureSequenceEndCallback {
        public static void dispatch(int status, byte[] sequence) {
            try {
                listener.onGenerateSecureSequenceEnd(AstStatus.findOrMiss(status), sequence);
            } catch (Throwable t) {
                alert(t, 4);
            }
        }
    }

    /**
     * Returns four entries in this order; each is
     * {"app/activation/OfflineFunctionsBridge$ProvidePinEndCallback", "dispatch", "(III)V"} in
     * form, the nested class name keeping its '$'.
     */
    public static Object[][] getCallbackClasses() {
        List<Object[]> classList = new ArrayList<Object[]>();
        classList.add(ClassNames.entryFor(ProvidePinEndCallback.class));
        classList.add(ClassNames.entryFor(GetReSynchronizationDataEndCallback.class));
        classList.add(ClassNames.entryFor(GenerateOtpEndCallback.class));
        classList.add(ClassNames.entryFor(GenerateSecureSequenceEndCallback.class));
        Object[][] result = new Object[classList.size()][];
        classList.toArray(result);
        return result;
    }
}
