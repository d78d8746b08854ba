/*
 * Bridges the SDK's callback events to a Cordova plugin. Most callbacks are handed to the injected
 * executor, logged, and then turned into one of two things: a PluginResult passed to
 * SDKEventListener.sendResult, or the next SDK step requested through the same listener
 * (activation, login, PIN change, property set). Activation begin leads to sdkDoActivation, login
 * begin leads to sdkDoLogin, and a successful login end leads to either a result or a PIN change
 * request. The listener's shouldOnlyCheckAuthState and isPinChange flags therefore decide which
 * chain runs. Intermediate events report a numeric "status" string inside a JSON object, some with
 * keepCallback set so further results can follow on the same callback. getAppConfigParameter
 * answers the SDK's configuration queries with fixed values.
 */
package com.selrira.SelriraPlugin;

import android.util.Log;

import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class SDKListener extends BaseSDKListener {

    /**
     * Supplies the two flags that pick branches and receives every result and every follow-up step
     * request.
     */
    private final SDKEventListener sdkEventListener;
    /**
     * Runs the body of most callbacks, so their handling happens on this executor's threads.
     * onTransactionEnd, onSetPropertyEnd and onAlert instead run directly on the calling thread.
     */
    private final Executor executor;

    public SDKListener(final SDKEventListener sdkEventListener, final Executor executor) {
        this.sdkEventListener = sdkEventListener;
        this.executor = executor;
    }

    @Override
    public void onActivationBegin(final AstDeviceType astDeviceType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onActivationBegin: " + String.valueOf(astDeviceType));
                // In auth-state-check mode the flow stops here and reports status "0" as a result
                // instead of starting activation.
                if (sdkEventListener.shouldOnlyCheckAuthState()) {
                    Map<String, String> messageMap = new HashMap<String, String>();
                    messageMap.put("status", "0");
                    JSONObject message = new JSONObject(messageMap);
                    sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK,message));
                } else {
                    sdkEventListener.sdkDoActivation();
                }
            }
        });
    }

    @Override
    public void onActivationEnd(final AstDeviceType astDeviceType, final AstStatus astStatus) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onActivationEnd: " + String.valueOf(astDeviceType) +
                        ", astStatus:" + String.valueOf(astStatus));
                // OK and UPDATE_AVAILABLE send nothing here, which leaves the pending callback
                // open for later events. APP_REGISTERED completes with a plain OK, and any other
                // status completes with an error carrying the status key.
                switch (astStatus) {
                    case OK:
                    case UPDATE_AVAILABLE:
                        break;
                    case APP_REGISTERED:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK));
                        break;
                    default:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR, astStatus.getKey()));
                        break;
                }
            }
        });
    }

    @Override
    public void onLoginBegin(final AstDeviceType astDeviceType, final List<String> userIdList) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onLoginBegin: " + String.valueOf(astDeviceType) +
                        ", userIdList: " + Arrays.toString(userIdList.toArray()));
                // In check mode this reports status "1" and passes keepCallback true to
                // sendResult. Otherwise it logs in as the first user ID, so the list must hold at
                // least one entry or get(0) throws inside the executor task.
                if (sdkEventListener.shouldOnlyCheckAuthState()) {
                    Map<String, String> messageMap = new HashMap<String, String>();
                    messageMap.put("status", "1");
                    JSONObject message = new JSONObject(messageMap);
                    sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK,message),true);
                } else {
                    sdkEventListener.sdkDoLogin(userIdList.get(0));
                }
            }
        });
    }

    @Override
    public void onLoginEnd(final AstDeviceType astDeviceType, final AstStatus astStatus, final String loginOtp,
                           final String loginData, final int subSystem, final int errorCode) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onLoginEnd: " + String.valueOf(astDeviceType) + " :  " + String.valueOf(astStatus));
                switch (astStatus) {
                    case OK:
                    case UPDATE_AVAILABLE:
                        // When a PIN change is in progress, a successful login is not reported.
                        // The flow continues into the PIN change request, and the result arrives
                        // later from onPinChangeEnd.
                        if (!sdkEventListener.isPinChange()) {
                            List<PluginResult> myList = new ArrayList<PluginResult>();
                            // The payload is a multipart list with the OTP first and the login
                            // data second, and the receiving side depends on that order.
                            myList.add(new PluginResult(PluginResult.Status.OK, loginOtp));
                            myList.add(new PluginResult(PluginResult.Status.OK, loginData));
                            sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK, myList));
                        } else {
                            sdkEventListener.sdkDoPinChangeRequest();
                        }
                        break;
                    case APP_REGISTERED:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK));
                        break;
                    default:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR,  astStatus.getKey()));
                        break;
                }
            }
        });
    }

    @Override
    public void onPinChangeBegin(final AstDeviceType astDeviceType, final AstStatus astStatus) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onPinChangeBegin: " + String.valueOf(astDeviceType) + ", astStatus:" +
                        String.valueOf(astStatus));
                // Only OK proceeds to sdkDoPinChange. Unlike the other handlers, UPDATE_AVAILABLE
                // here ends the call with an error.
                switch (astStatus) {
                    case OK:
                        sdkEventListener.sdkDoPinChange();
                        break;
                    default:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR, astStatus.getKey()));
                        break;
                }
            }
        });
    }

    @Override
    public void onPinChangeEnd(final AstDeviceType astDeviceType, final AstStatus astStatus, final int retryCounter) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onPinChangeEnd: " + String.valueOf(astDeviceType) + ", astStatus:" + String.valueOf(astStatus));
                switch (astStatus) {
                    case OK:
                    case UPDATE_AVAILABLE:
                        // The result is sent before updatePin runs, so the caller has already been
                        // answered even if updatePin throws.
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK));
                        sdkEventListener.updatePin();
                        break;
                    default:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR, astStatus.getKey()));
                        break;
                }
            }
        });
    }

    @Override
    public void onPinRequiredBegin(final AstDeviceType astDeviceType, final AstPinReason astPinReason) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onPinRequiredBegin: " + String.valueOf(astDeviceType) + ", astPinReason:" +
                        String.valueOf(astPinReason));
                // Status "2" asks for a PIN. keepCallback stays true so the outcome reported by
                // onPinRequiredEnd can still reach the same callback.
                Map<String, String> messageMap = new HashMap<String, String>();
                messageMap.put("status", "2");
                JSONObject message = new JSONObject(messageMap);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,message);
                pluginResult.setKeepCallback(true);
                sdkEventListener.sendResult(pluginResult);

            }
        });
    }

    @Override
    public void onPinRequiredEnd(final AstDeviceType astDeviceType, final AstStatus astStatus, final int retryCounter) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onPinRequiredEnd: " + String.valueOf(astDeviceType) + ", astStatus:" + String.valueOf(astStatus));
                // Only failures are reported here. A wrong PIN gives status "3" with the counter
                // as a string, e.g. retryCounter 2 gives {"status":"3","retryCounter":"2"}. A
                // timeout or invalid state gives status "4", and any other status sends nothing,
                // leaving success to a later event.
                if (astStatus == AstStatus.INVALID_PIN) {
                    Map<String, String> messageMap = new HashMap<String, String>();
                    messageMap.put("status", "3");
                    messageMap.put("retryCounter", ""+retryCounter);
                    JSONObject message = new JSONObject(messageMap);
                    sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR,message));
                } else if (astStatus == AstStatus.USER_CONFIRMATION_TIMEOUT ||
                        astStatus == AstStatus.INVALID_STATE) {
                    Map<String, String> messageMap = new HashMap<String, String>();
                    messageMap.put("status", "4");
                    messageMap.put("message", "Confirmation Time Out");
                    JSONObject message = new JSONObject(messageMap);
                    sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR,message));
                }
            }
        });
    }

    @Override
    public void onTransactionBlockBegin(final AstDeviceType astDeviceType, final int timeout) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onTransactionBlockBegin: " + String.valueOf(astDeviceType) + ", timeout:" + timeout);
                // The timeout travels as a string, e.g. timeout 30 gives
                // {"status":"1","timeout":"30"}. The callback is kept open for the plain OK sent
                // by onTransactionBlockEnd.
                Map<String, String> messageMap = new HashMap<String, String>();
                messageMap.put("status", "1");
                messageMap.put("timeout", ""+timeout);
                JSONObject message = new JSONObject(messageMap);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,message);
                pluginResult.setKeepCallback(true);
                sdkEventListener.sendResult(pluginResult);
            }
        });
    }

    @Override
    public void onTransactionBlockEnd(final AstDeviceType astDeviceType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onTransactionBlockEnd: " + String.valueOf(astDeviceType));
                // Closes the sequence opened by onTransactionBlockBegin with a plain OK and no
                // payload.
                sdkEventListener.sendResult(new PluginResult(PluginResult.Status.OK));
            }
        });
    }

    @Override
    public void onTransactionBegin(final AstDeviceType astDeviceType, final String displayData, final AstConfirmationType astConfirmationType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onTransactionBegin: " + String.valueOf(astDeviceType) +
                        ", displayData:" + displayData + ", astConfirmationType:" + String.valueOf(astConfirmationType));
                // The display text is only stored through the listener; this callback sends no
                // result, whatever the confirmation type.
                sdkEventListener.updateDisplayData(displayData);

                if (astConfirmationType == AstConfirmationType.CONFIRMATION_REQUIRED) {

                }
            }
        });
    }

    @Override
    public void onTransactionEnd(AstDeviceType astDeviceType, AstStatus astStatus) {
        // Only logs; the transaction status is not forwarded to the plugin from this callback.
        Log.d("SelriraPlugin", "onTransactionEnd: " + astDeviceType + ", astStatus:" + astStatus);
    }

    @Override
    public void onSetPropertyBegin(final AstDeviceType astDeviceType, final AstStatus astStatus) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SelriraPlugin", "onTransactionBegin: " + String.valueOf(astDeviceType) + ", astStatus:" +
                        String.valueOf(astStatus));
                // Statuses other than OK and UPDATE_AVAILABLE end the call with an error carrying
                // their key.
                switch (astStatus) {
                    case OK:
                    case UPDATE_AVAILABLE:
                        // Continues the flow by asking the listener to perform the property set
                        // itself.
                        sdkEventListener.sdkDoSetProperty();
                        break;
                    default:
                        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR, astStatus.getKey()));
                        break;
                }
            }
        });
    }

    @Override
    public void onSetPropertyEnd(AstDeviceType astDeviceType, AstStatus astStatus, int subSystem, int errorCode) {
        // Only logs; the end of a property set produces no result, so the subsystem and error code
        // stay in the log.
        Log.d("SelriraPlugin", "onSetPropertyEnd: " + astDeviceType + ", astStatus:" + astStatus +
                        ", subSystem: " + subSystem + ", errorCode: " + errorCode);
    }

    @Override
    public Object getAppConfigParameter(AstConfigParameter astConfigParameter) {
        // Any parameter without its own case gets "" back, the same as CONFIG_BUNDLE and
        // WEB_VIEW_BASIC_AUTH.
        Object value = "";

        try {
            // Values are autoboxed, so the device-name and offline-PIN flags reach the SDK as
            // Boolean false. Retry counter, retry interval and busy timeout reach it as Integer,
            // and the rest as String; the two ".*" entries are match-all regular expressions.
            switch (astConfigParameter) {
                case USE_DEVICE_NAME_SOFTWARE:
                    value = false;
                    break;
                case USE_DEVICE_NAME_HARDWARE:
                    value = false;
                    break;
                case WHITELIST:
                    value = ".*";
                    break;
                case CONNECTION_RETRY_COUNTER:
                    value = 5;
                    break;
                case CONNECTION_RETRY_INTERVAL:
                    value = 5;
                    break;
                case SERVER_BUSY_TIMEOUT:
                    value = 600;
                    break;
                case CONFIG_BUNDLE:
                    value = "";
                    break;
                case CERTIFICATE_POLICY:
                    value = "software";
                    break;
                case WEB_VIEW_ERROR_PAGE:
                    value = "http://www.google.de";
                    break;
                case ALLOWED_HOST_DEVICES:
                    value = ".*";
                    break;
                case ALLOW_OFFLINE_PIN_VERIFICATION:
                    value = false;
                    break;
                case WEB_VIEW_BASIC_AUTH:
                    value = "";
                    break;
                default:
                    value = "";
                    break;
            }
        } catch (Exception e){}
        return value;
    }

    @Override
    public void onAlert(AstDeviceType astDeviceType, int subSystem, int errorCode) {
        Log.d("SelriraPlugin", "onSetPropertyEnd: " + astDeviceType + ", subSystem: " + subSystem + ", errorCode: " +
                        errorCode);
        // The error payload is the bare errorCode as a number; subSystem appears only in the log.
        sdkEventListener.sendResult(new PluginResult(PluginResult.Status.ERROR, errorCode));
    }


    /**
     * Methods SDKListener calls back into: two flag queries that choose branches, two sendResult
     * forms for reporting, and the remaining methods to start the next SDK step or store data.
     */
    public interface SDKEventListener {

        boolean isPinChange();

        boolean shouldOnlyCheckAuthState();

        void sdkDoActivation();

        void sdkDoLogin(String userId);

        void sendResult(final PluginResult result);

        /**
         * Used only from onLoginBegin, which passes true so the callback stays open after the
         * status "1" message.
         */
        void sendResult(final PluginResult result, final boolean keepCallback);

        void sdkDoPinChangeRequest();

        void sdkDoPinChange();

        void updatePin();

        void updateDisplayData(String displayData);

        void sdkDoSetProperty();
    }

}
