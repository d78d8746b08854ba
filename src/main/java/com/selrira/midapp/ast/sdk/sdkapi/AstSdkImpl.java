/*
 * Implements the AstSdk interface as a Java layer that forwards each call to a native library
 * through one SdkInterface instance, checking arguments first and turning check failures into
 * listener callbacks or device alerts. The constructor wires the callback bridges, starts a
 * connection-detector service and starts a background signature check. init then runs the
 * configuration checks and the native init, moves the state to INITIALIZED, and sets up Bluetooth
 * and any update callbacks already registered. Most public calls serialize on a private lock
 * object; web-view bookkeeping locks the instance itself, and the per-thread channel map locks the
 * map. exit undoes native state, channels, web views and cookies and sets the state back to
 * UNINITIALIZED.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.BluetoothLink;
import app.activation.BluetoothTransport;
import app.activation.ChannelImpl;
import app.activation.ArgumentValidator;
import app.activation.AstUpdateWrapper;
import app.activation.ByteUtils;
import app.activation.ClassNames;
import app.activation.ComponentType;
import app.activation.KeystorageBridge;
import app.activation.KeystorageImpl;
import app.activation.LibraryVerifier;
import app.activation.LogHelper;
import app.activation.MacroSdkImpl;
import app.activation.MessagingCallbacks;
import app.activation.MessagingImpl;
import app.activation.OfflineFunctionsBridge;
import app.activation.OfflineFunctionsWrapper;
import app.activation.OfflineStateException;
import app.activation.PacketHeader;
import app.activation.ResourceManager;
import app.activation.SdkErrorCode;
import app.activation.SdkInformation;
import app.activation.SecureString;
import app.activation.UpdateDispatcher;
import app.activation.UpdateListenerForwarder;
import app.activation.WebViewController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrira.midapp.ast.api.AstKeystorage;
import com.selrira.midapp.ast.api.AstKeystorageListener;
import com.selrira.midapp.ast.api.AstLogListener;
import com.selrira.midapp.ast.api.AstOfflineFunctions;
import com.selrira.midapp.ast.api.AstOfflineFunctionsListener;
import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUrlBlockedReason;
import com.selrira.midapp.ast.api.information.AstInformation;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.messaging.AstMessaging;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;
import com.selrira.midapp.ast.sdk.configuration.ConfigChecker;
import com.selrira.midapp.ast.sdk.configuration.ConfigStorage;
import com.selrira.midapp.ast.sdk.connection.ConnectionDetectorService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static app.activation.LogHelper.LOG;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.ERROR_NATIVE_LIBRARY_NOT_EXIST;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.PARAM_INVALID_WHITELIST_TYPE;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.PARAM_PROPERTY_TYPE_IS_NULL;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.PARAM_URL_IS_NULL;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.READ_APP_CONFIG_FAILED;
import static com.selrira.midapp.ast.sdk.sdkapi.ReportCode.WEBVIEW_INITIALIZE_FAILED;

/**
 * Java side of the SDK. The sdkListener and configuration fields are set only by attachListener,
 * which the constructor calls; if the native library is not loaded, the constructor returns before
 * that, so both stay null.
 */
public class AstSdkImpl implements AstSdk {
    /**
     * Both tags are built the same way. logTag is used mainly for internal failures, and sdkLogTag
     * for the entry and exit traces of the public calls.
     */
    private static final String logTag = LogHelper.tagFor(AstSdkImpl.class);
    private static final String sdkLogTag = LogHelper.tagFor(AstSdkImpl.class);
    /**
     * Component code attached to errors raised through reportDeviceError and to the web-view
     * exception mapping in createWebView.
     */
    private static final ComponentType defaultRouter = ComponentType.ROUTER;
    /**
     * Device used for reports that are not tied to a device the caller passed in, such as
     * native-library, URL and configuration failures.
     */
    private static final AstDeviceType deviceType = AstDeviceType.VIRTUALDEVICE;
    private static final String ERROR_PAGE_MESSAGE_WEBVIEW = "Error - The requested page could not be opened";
    /**
     * Monitor that serializes the public calls into the native layer. The web-view methods lock
     * the instance instead, so the two never exclude each other.
     */
    private final Object lock = new Object();
    private final SdkInterface nativeSdk = new SdkInterface();
    /**
     * Set to INITIALIZED only by a successful native init, and back to UNINITIALIZED by exit.
     * getAstChannel and registerUpdate branch on it.
     */
    private SdkState state = SdkState.UNINITIALIZED;
    /**
     * One channel per thread, keyed by thread id. The map itself is handed to each ChannelImpl,
     * and access is synchronized on the map.
     */
    private HashMap<Long, AstChannel> channels = new HashMap<Long, AstChannel>();
    /**
     * At most one controller per activity. A second open for the same activity reuses the stored
     * controller instead of building another.
     */
    private HashMap<Activity, WebViewController> webViews = new HashMap<Activity, WebViewController>();
    private MacroSdkImpl macroSdk;
    /**
     * Non-null once registerUpdate has run. init checks it so that update callbacks registered
     * before init still reach the native layer.
     */
    private UpdateDispatcher updateManager;
    private UpdateListenerForwarder updateListenerBridge;
    private LoggingSdkListener sdkListener;
    private BluetoothTransport bluetoothDevice;
    private ConfigChecker configuration;
    /**
     * Kept so that exit can stop the same service the constructor started.
     */
    private Intent connectionIntent;

    /**
     * The order below matters: the native SDK must exist before the bridges are initialized, and
     * attachListener must run before anything that reads configuration or sdkListener.
     */
    public AstSdkImpl(Context applicationContext, LoggingSdkListener sdkListener) {
        // Without the native library, the listener gets one report and the object is left half
        // built: no native SDK, no listener field, no service.
        if (!ClassNames.nativeLibraryLoaded) {
            LOG.tag(logTag).append(ERROR_NATIVE_LIBRARY_NOT_EXIST.toString());
            sdkListener.onReport(deviceType, ERROR_NATIVE_LIBRARY_NOT_EXIST.code);
            return;
        }

        this.state = SdkState.UNINITIALIZED;
        String pkgName = applicationContext.getPackageName();
        // The package's launch intent, flagged CLEAR_TOP and NEW_TASK, is handed to the native
        // createSdk together with the context and asset manager.
        Intent pkgInt = applicationContext.getPackageManager().getLaunchIntentForPackage(pkgName);
        pkgInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pkgInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The created bridge object is not kept, so only the side effects of its constructor count
        // here; it must run before getCallbackClasses is read on the next line.
        new SdkCallbackBridge(sdkListener);
        int result = nativeSdk.createSdk(SdkCallbackBridge.getCallbackClasses(), applicationContext, applicationContext
                .getAssets(), pkgInt);
        // Created here because attachListener, called later, passes the listener on to macroSdk
        // and would fail if it were still null.
        macroSdk = new MacroSdkImpl(this, sdkListener);

        nativeSdk.setJavaWrapperCallbacks(JavaWrapperCallbacks.getInstance());
        JavaWrapperCallbacks.init();

        // Callback dispatch and the static bridge inits run only after createSdk and the wrapper
        // callbacks are in place.
        SdkCallbackBridge.dispatchPendingCallbacks();
        SdkInterface.loadNative();

        OfflineFunctionsBridge.init();
        KeystorageBridge.init();
        UpdateDispatcher.checkPendingUpdate();

        BluetoothLink.init();
        MessagingCallbacks.dispatchEvents();

        LOG.tag(logTag).append("<- create native sdk returned ").append(result).log();
        // The returned native result is only logged; a failing createSdk does not stop
        // construction.
        LogHelper.configure(applicationContext);

        // Sets sdkListener and configuration and records the application context that exit later
        // uses to stop the service.
        attachListener(applicationContext, sdkListener);
        connectionIntent = new Intent(applicationContext, ConnectionDetectorService.class);
        // Started on every successful construction; only exit stops it, using the intent stored in
        // connectionIntent.
        applicationContext.startService(connectionIntent);
        showDevelopmentWarning(applicationContext);

        // The signature check runs on its own thread, so the constructor returns without waiting
        // for its result.
        SignatureCheckThread sigThread = new SignatureCheckThread(sdkListener);
        sigThread.start();

        // If a debugger is waiting, appExit(15) is called on the listener. Construction goes on
        // with the next check after that call returns.
        if (Debug.waitingForDebugger()) {
            //Debugger connected!
            LOG.tag(logTag).add(10143).log();
            sdkListener.appExit(15);
        }
        //check if App runs on emulator
        if (Build.FINGERPRINT.startsWith("generic")) {
            LOG.tag(logTag).add(10144).log();
            sdkListener.appExit(116);
        }
    }

    /**
     * Must be called while holding the instance monitor, as openWebView does. If the activity
     * already has a controller, only the new url is loaded; the whitelist, error page and listener
     * given here are ignored. With a null url, a new controller is created and stored but loads
     * nothing.
     */
    private WebView createWebView(Activity activity, String url, List<String> whiteList, String errorPage, AstWebViewListener webViewListener) throws SdkException {
        WebView view = null;
        if (webViews.get(activity) != null) {
            LOG.tag(logTag).add(10192).log();
            webViews.get(activity).load(url, SdkInformation.INSTANCE.getClientInformation().getLocale());
            view = webViews.get(activity).getView();
        } else {
            // A null whitelist becomes an empty set, so the controller never gets null.
            HashSet<String> whiteListSet = whiteList != null ? new HashSet<String>(whiteList) : new HashSet<String>();
            try {
                if (url != null) {
                    // validates the URL format
                    new URL(url);
                }
                WebViewController webViewController = new WebViewController(activity, whiteListSet, sdkListener, webViewListener);
                webViewController.setErrorPage(errorPage);
                if (url != null) {
                    webViewController.load(url, SdkInformation.INSTANCE.getClientInformation().getLocale());
                }
                // Stored only after the controller was built and the load was started, so a
                // failure above leaves no entry for this activity.
                webViews.put(activity, webViewController);
                view = webViewController.getView();
            } catch (UnrecoverableKeyException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION.getCode());
            } catch (KeyManagementException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION.getCode());
            } catch (KeyStoreException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_KEY_STORE_EXCEPTION.getCode());
            } catch (NoSuchAlgorithmException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION.getCode());
            } catch (IllegalArgumentException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION.getCode());
            } catch (ClassNotFoundException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION.getCode());
            } catch (IllegalAccessException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION.getCode());
            } catch (MalformedURLException e) {
                throw new SdkException(defaultRouter, SdkErrorCode.ERROR_INVALID_URL_FORMAT.getCode());
            }
        }
        return view;
    }

    /**
     * this method reports the error to the listener of the sdk. It does not report to the device
     *
     * @param code is the error
     */
    private void reportError(int code) {
        // Always uses VIRTUALDEVICE as the device, whatever device the failed call concerned.
        sdkListener.onReport(deviceType, code);
    }

    private void reportDeviceError(AstDeviceType device, int code) {
        // Unlike reportError, this goes to the native layer via alertDevice, with the component
        // fixed to ROUTER.
        reportRouterError(device, defaultRouter, code);
    }

    private void alertDevice(AstDeviceType astDeviceType, int code1, int code2) {
        // Passes the device key and both codes unchanged to the native doAlert. In this class, the
        // first code is a component code and the second an error code.
        nativeSdk.doAlert(astDeviceType.getKey(), code1, code2);
    }

    /**
     * This method reports errors to the device.
     *
     * @param device          as ASTDevice
     * @param ComponentIdCode source of error
     * @param errorCode       the error to report
     */
    private void reportRouterError(AstDeviceType device, ComponentType ComponentIdCode, int errorCode) {
        alertDevice(device, ComponentIdCode.getCode(), errorCode);
    }

    /**
     * This method returns the current state of the SDK.
     *
     * @return the current SdkState
     */
    public final SdkState getState() {
        return state;
    }

    /**
     * Any value other than 1 from the native nb_15 call shows a long toast saying the native
     * libraries are development builds; the value is logged either way.
     */
    public final void showDevelopmentWarning(Context applicationContext) {
        int nativeBuildType = nativeSdk.nb_15();
        LOG.tag(logTag).add(10146).append(nativeBuildType).log();
        if (nativeBuildType != 1) {
            Context context = applicationContext;
            CharSequence text = "Development native libraries\nDo not release!";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * This Method attaches an AstSdkListener to the SDK.
     * Once an AstSdkListener is attached it is ready to be used and takes Calls from the sdk
     *
     * @param sdkListener as AstSdkListener
     */
    public final void attachListener(Context applicationContext, LoggingSdkListener sdkListener) {
        // The application context is stored before the null check, so a call with a null listener
        // still updates the context but leaves the old listener in place.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10147).log();
            AppContext.INSTANCE.setContext(applicationContext);
            if (sdkListener == null) {
                throw new NullPointerException("AstSdkListener is null");
            }
            this.sdkListener = sdkListener;
            // The callback bridge, macroSdk and a fresh ConfigChecker all get the same listener,
            // so they report to one place.
            SdkCallbackBridge.setCallback(this.sdkListener);
            macroSdk.setListener(this.sdkListener);
            configuration = new ConfigChecker(this.sdkListener);
            LOG.tag(sdkLogTag).add(10148).log();
        }
    }

    @Override
    public void closeWebView(final Activity activity) {
        LOG.tag(sdkLogTag).add(10193).log();
        // WebView calls must run on the UI thread. For that reason the blank load and destroy
        // happen in the posted runnable, after this method has returned. The controller is
        // removed from the map at once.
        synchronized (this) {
            // Also covers a key mapped to null: remove clears that entry and nothing is posted.
            if (webViews.get(activity) == null) {
                webViews.remove(activity);
            } else {
                // Held in a final local so that the posted runnable can still reach the controller
                // after its map entry is gone.
                final WebViewController webViewController = webViews.remove(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webViewController.load("about:blank", null);
                        webViewController.destroy();
                    }
                });
            }
        }
    }

    @Override
    public void closeWebViews() {
        LOG.tag(sdkLogTag).add(10194).log();
        synchronized (this) {
            //WebView does not allow operations on different threads than UI thread, so it is required to get its Activity, run the destroy() operation
            //in the particular activity and then destroy the reference
            for (Map.Entry<Activity, WebViewController> pair : webViews.entrySet()) {
                // Entries with a null activity or null controller are skipped; nothing is posted
                // for them.
                if (pair.getValue() != null && pair.getKey() != null) {
                    final Map.Entry<Activity, WebViewController> entry = pair;
                    pair.getKey().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            entry.getValue().load("about:blank", null);
                            entry.getValue().destroy();
                            entry.setValue(null);
                        }
                    });

                }
            }
            // The map is cleared at once, while the posted runnables run later on each activity's
            // UI thread.
            webViews.clear();
        }
    }

    @Override
    @Deprecated
    public void deactivate() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10200).log();
            nativeSdk.doDeactivate(null);
            LOG.tag(sdkLogTag).add(10201).log();
        }
    }

    /**
     * @param astDeviceType  as ASTDevice.
     * @param appId          of the application
     * @param activationCode activation code
     * @param pin            the pin
     */
    @Override
    public void doActivation(AstDeviceType astDeviceType, String appId, String activationCode, String pin) {
        // The String overloads convert their secrets to char arrays and delegate; only those
        // arrays are wiped, since a String cannot be.
        doActivation(astDeviceType, SecureString.toCharArray(appId), activationCode, SecureString.toCharArray(pin));
    }

    @Override
    public void doActivation(AstDeviceType astDeviceType, char[] appId, String activationCode, char[] pin) {
        // Pattern shared by the credential calls: wrap the secrets, check the arguments, call
        // native, and turn a failed check into callbacks. OfflineStateException gives the end
        // callback plus a report; SdkException gives a device alert. The finally block wipes the
        // wrappers even when native throws.
        synchronized (lock) {

            LOG.tag(sdkLogTag).add(10164).add(10165).log();
            SecureString unsecurePin = new SecureString(pin);
            SecureString unsecureAppId = new SecureString(appId);
            try {

                ArgumentValidator.check(astDeviceType);
                //activationCode is validated in native
                ArgumentValidator.check(unsecurePin);

                // The appId is sent as UTF-8 bytes and the pin as Latin-1 bytes; the native side
                // receives these bytes, not the Strings.
                nativeSdk.doActivation(astDeviceType.getKey(), unsecureAppId.getUtf8Bytes(), activationCode, unsecurePin.getLatin1Bytes());

            } catch (OfflineStateException oex) {
                // The end callback gets the status from the exception, and then a separate report
                // carries its error code, in that order.
                sdkListener.onActivationEnd(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                reportDeviceError(astDeviceType, sdkEx.errorCode);
            } finally {
                SecureString.wipe(unsecurePin);
                SecureString.wipe(unsecureAppId);
            }
            LOG.tag(sdkLogTag).add(10166).log();
        }
    }

    @Override
    public void doActivation(AstDeviceType astDeviceType, char[] appId, String activationCode, char[] pin, char[] password) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10167).add(10168).log();
            // In this overload the pin argument goes into unsecurePassword, which is checked and
            // sent as Latin-1; the password argument goes into unsecurePin, which is sent as UTF-8
            // in the last native slot.
            SecureString unsecurePassword = new SecureString(pin);
            SecureString unsecureAppId = new SecureString(appId);
            SecureString unsecurePin = new SecureString(password);
            try {
                ArgumentValidator.check(astDeviceType);
                //activationCode is validated in native
                ArgumentValidator.check(unsecurePassword);

                nativeSdk.doActivation(astDeviceType.getKey(), unsecureAppId.getUtf8Bytes(), activationCode, unsecurePassword.getLatin1Bytes(), unsecurePin.getUtf8Bytes());

            } catch (OfflineStateException oex) {
                sdkListener.onActivationEnd(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                reportDeviceError(astDeviceType, sdkEx.errorCode);
            } finally {
                SecureString.wipe(unsecurePassword);
                SecureString.wipe(unsecureAppId);
                SecureString.wipe(unsecurePin);
            }
            LOG.tag(sdkLogTag).add(10169).log();
        }
    }

    @Override
    public void doCheckServerReachable() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10245).log();
            // Plain forwarding under the lock; the result comes back through native callbacks, not
            // through a return value.
            nativeSdk.doCheckServerReachable();
            LOG.tag(sdkLogTag).add(10246).log();
        }
    }

    @Override
    public void doConnectHwDevice(String deviceName) {
        synchronized (lock) {
            // The device name is written to the log before it is forwarded.
            LOG.tag(sdkLogTag).add(10225).append(deviceName).add(10226).log();
            nativeSdk.doConnectHwDevice(deviceName);
            LOG.tag(sdkLogTag).add(10227).log();
        }
    }

    @Override
    public void doDeactivate(String appId) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10202).append(appId).add(10203).log();
            nativeSdk.doDeactivate(appId);
            LOG.tag(sdkLogTag).add(10204).log();
        }
    }

    @Override
    public void doDetectHwDevices() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10223).log();
            nativeSdk.doDetectHwDevices();
            LOG.tag(sdkLogTag).add(10224).log();
        }
    }

    @Override
    public void doDisconnectHwDevice() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10228).log();

            try {
                // Under the HARDWARE certificate policy, cookies are cleared before the native
                // disconnect. If the policy cannot be read, the error is reported and cookies are
                // cleared anyway.
                if (configuration.getCertificatePolicy() == ConfigChecker.CertificatePolicy.HARDWARE) {
                    ChannelImpl.clearCookies();
                }
            } catch (SdkException e) {
                reportError(e.errorCode);
                ChannelImpl.clearCookies();
            }
            nativeSdk.doDisconnectHwDevice();
            LOG.tag(sdkLogTag).add(10229).log();
        }
    }

    @Override
    public void doGetProperty(AstDeviceType astDeviceType, String keyName, AstPropertyOwner owner) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10213).log();
                try {
                    ArgumentValidator.check(astDeviceType);
                    ArgumentValidator.check(owner);
                    ArgumentValidator.check(keyName);
                    // The checked key name is turned into bytes, and those bytes, not the String,
                    // go to native.
                    final byte[] encryptedKeyName = ArgumentValidator.checkString(keyName);

                    nativeSdk.doGetProperty(astDeviceType.getKey(), encryptedKeyName, owner.getKey());

                } catch (OfflineStateException oex) {
                    // On a failed check, the end callback gets the status with null data and zero
                    // values for the last two arguments.
                    sdkListener.onGetPropertyEnd(astDeviceType, oex.getStatus(), null, null, 0, 0);
                    sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
                } catch (SdkException sdkException) {
                    // Uses the component carried by the exception, while reportDeviceError always
                    // uses ROUTER.
                    alertDevice(astDeviceType, sdkException.component, sdkException.errorCode);
                }

            LOG.tag(sdkLogTag).add(10214).log();
        }
    }

    @Override
    public void doGetPropertyRequest(AstDeviceType astDeviceType) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10215).log();
            try {

                ArgumentValidator.check(astDeviceType);
                // Only an OfflineStateException is caught here; it is reported through
                // onGetPropertyBegin rather than an end callback.
                nativeSdk.doGetPropertyRequest(astDeviceType.getKey());

            } catch (OfflineStateException oex) {
                sdkListener.onGetPropertyBegin(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            }
            LOG.tag(sdkLogTag).add(10216).log();
        }
    }

    /**
     * @param astDeviceType as ASTDevice
     * @param user          the login username
     * @param password      the login password
     */
    @Override
    public void doLogin(AstDeviceType astDeviceType, String user, String password) {
        doLogin(astDeviceType, SecureString.toCharArray(user), password);
    }

    @Override
    public void doLogin(AstDeviceType astDeviceType, char[] user, String password) {
        synchronized (lock) {
            // The device type is logged; the password is passed on as a String and is checked only
            // by native.
            LOG.tag(sdkLogTag).add(10170).add(astDeviceType).add(10171).log();
            SecureString unsecureUser = new SecureString(user);
            try {
                ArgumentValidator.check(astDeviceType);
                //password is validated in native

                nativeSdk.doLogin(astDeviceType.getKey(), unsecureUser.getUtf8Bytes(), password);

            } catch (OfflineStateException oex) {
                // Nulls and zeros stand in for the login result values that a failed check cannot
                // supply.
                sdkListener.onLoginEnd(astDeviceType, oex.getStatus(), null, null, 0, 0);
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                reportDeviceError(astDeviceType, sdkEx.errorCode);
            } finally {
                SecureString.wipe(unsecureUser);
            }
            LOG.tag(sdkLogTag).add(10172).log();
        }
    }

    @Override
    public void doPinChange(AstDeviceType astDeviceType, AstConfirmation signalType, String oldPin, String newPin) {
        doPinChange(astDeviceType, signalType, SecureString.toCharArray(oldPin), SecureString.toCharArray(newPin));
    }

    @Override
    public void doPinChange(AstDeviceType astDeviceType, AstConfirmation signalType, char[] oldPin, char[] newPin) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10181).add(signalType).add(10182).log();
            SecureString unsecureOldPin = new SecureString(oldPin);
            SecureString unsecureNewPin = new SecureString(newPin);
            try {
                ArgumentValidator.check(astDeviceType);
                ArgumentValidator.check(signalType);

                // Both pins go to native as UTF-8 here, while unblock, transport and activation
                // send pins as Latin-1.
                nativeSdk.doPinChange(astDeviceType.getKey(), signalType.getKey(), unsecureOldPin.getUtf8Bytes(), unsecureNewPin.getUtf8Bytes());

            } catch (OfflineStateException oex) {
                sdkListener.onPinChangeEnd(astDeviceType, oex.getStatus(), 0);
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                reportDeviceError(astDeviceType, sdkEx.errorCode);
            } finally {
                SecureString.wipe(unsecureOldPin);
                SecureString.wipe(unsecureNewPin);

            }
            LOG.tag(sdkLogTag).add(10183).log();
        }
    }

    @Override
    public void doPinChangeRequest(AstDeviceType astDeviceType) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10178).add(astDeviceType).add(10179).log();
            try {
                ArgumentValidator.check(astDeviceType);
                nativeSdk.doPinChangeRequest(astDeviceType.getKey());
            } catch (OfflineStateException oex) {
                // A failed check is answered with the begin callback, matching the request step
                // this method starts.
                sdkListener.onPinChangeBegin(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            }
            LOG.tag(sdkLogTag).add(10180).log();
        }
    }

    @Override
    public void doPinRequired(AstDeviceType astDeviceType, AstConfirmation signalType, String dataToBeSigned) {
        // Delegates to the char[] form so that the data to sign can be wiped after the native
        // call.
        doPinRequired(astDeviceType, signalType, SecureString.toCharArray(dataToBeSigned));
    }

    @Override
    public void doPinRequired(AstDeviceType astDeviceType, AstConfirmation signalType, char[] dataToBeSigned) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10175).add(signalType).add(10176).log();
            SecureString unsecureDataToBeSigned = new SecureString(dataToBeSigned);

            try {

                ArgumentValidator.check(astDeviceType);
                ArgumentValidator.check(signalType);
                // Device and confirmation type are checked; the data to sign itself is not checked
                // here.
                nativeSdk.doPinRequired(astDeviceType.getKey(), signalType.getKey(), unsecureDataToBeSigned.getUtf8Bytes());
            } catch (OfflineStateException oex) {
                sdkListener.onPinRequiredEnd(astDeviceType, oex.getStatus(), 0);
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                reportDeviceError(astDeviceType, sdkEx.errorCode);
            } finally {
                SecureString.wipe(unsecureDataToBeSigned);
            }
            LOG.tag(sdkLogTag).add(10177).log();
        }
    }

    @Override
    public void doPinUnblock(String puk, String newPin) {
        doPinUnblock(SecureString.toCharArray(puk), SecureString.toCharArray(newPin));
    }

    @Override
    public void doPinUnblock(char[] puk, char[] newPin) {
        // No device argument: errors and reports use MIDENTITY, and the end callback gets -1 as
        // its second value.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10205).log();
            SecureString unsecurePuk = new SecureString(puk);
            SecureString unsecureNewPin = new SecureString(newPin);

            try {
                ArgumentValidator.check(unsecurePuk);
                ArgumentValidator.check(unsecureNewPin);
                // Both values go to native as Latin-1 bytes, after each wrapper has passed the
                // check.
                nativeSdk.doPinUnblock(unsecurePuk.getLatin1Bytes(), unsecureNewPin.getLatin1Bytes());
            } catch (SdkException sdkEx) {
                reportDeviceError(AstDeviceType.MIDENTITY, sdkEx.errorCode);
            } catch (OfflineStateException oex) {
                sdkListener.onPinUnblockEnd(oex.getStatus(), -1);
                sdkListener.onReport(AstDeviceType.MIDENTITY, oex.getErrorCode().code);
            } finally {
                SecureString.wipe(unsecurePuk);
                SecureString.wipe(unsecureNewPin);
            }
            LOG.tag(sdkLogTag).add(10206).log();
        }
    }

    @Override
    public void doReactivation(String appId, String activationCode, String pin) {
        doReactivation(SecureString.toCharArray(appId), activationCode, SecureString.toCharArray(pin));
    }

    @Override
    public void doReactivation(char[] appId, String activationCode, char[] pin) {
        // Reactivation has no device argument and uses VIRTUALDEVICE for all error paths. Only the
        // pin is checked; the appId is passed as UTF-8 without a check.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10173).log();
            SecureString unsecureAppId = new SecureString(appId);
            SecureString unsecurePin = new SecureString(pin);
            try {

                //activationCode is validated in native
                ArgumentValidator.check(unsecurePin);

                nativeSdk.doReactivation(unsecureAppId.getUtf8Bytes(), activationCode, unsecurePin.getLatin1Bytes());

            } catch (SdkException sdkEx) {
                reportDeviceError(AstDeviceType.VIRTUALDEVICE, sdkEx.errorCode);
            } catch (OfflineStateException oex) {
                sdkListener.onReActivationEnd(oex.getStatus());
                sdkListener.onReport(AstDeviceType.VIRTUALDEVICE, oex.getErrorCode().code);
            } finally {
                SecureString.wipe(unsecureAppId);
                SecureString.wipe(unsecurePin);

            }
            LOG.tag(sdkLogTag).add(10174).log();
        }
    }

    @Override
    public AstMessaging doRegisterMessaging(AstMessagingListener messagingListener) {
        // The MessagingCallbacks instance is not kept; its construction must come before
        // listCallbackClasses is read. Each call registers again and returns a new MessagingImpl.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10253).log();
            //register callback
            new MessagingCallbacks(messagingListener);
            nativeSdk.doRegisterMessaging(MessagingCallbacks.listCallbackClasses());
            LOG.tag(sdkLogTag).add(10254).log();
            return new MessagingImpl(this, messagingListener, sdkListener);
        }
    }

    @Override
    public AstOfflineFunctions doRegisterOfflineFunctions(AstOfflineFunctionsListener offlineFunctionsListener) {
        synchronized (lock) {

            LOG.tag(sdkLogTag).add(10241).log();
            // Same pattern as messaging: build the bridge, hand its callback classes to native,
            // and return a fresh wrapper bound to this SDK and the current listener.
            new OfflineFunctionsBridge(offlineFunctionsListener);
            nativeSdk.doRegisterOfflineFunctions(OfflineFunctionsBridge.getCallbackClasses());
            LOG.tag(sdkLogTag).add(10242).log();
            return new OfflineFunctionsWrapper(this, offlineFunctionsListener, sdkListener);
        }
    }

    @Override
    public void doSetProperty(AstDeviceType astDeviceType, String keyName, byte[] keyData, AstPropertyType keyDataType, AstPropertyOwner propertyCtx,
                              int effectiveFrom, int effectiveTo) {
        // A null keyDataType is raised as an OfflineStateException, so it ends in onSetPropertyEnd
        // with -1, -1 like any other failed check. keyData is passed through unchecked.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10211).log();
            try {

                ArgumentValidator.check(astDeviceType);
                if (keyDataType == null) {
                    throw new OfflineStateException(AstStatus.INVALID_PARAMETER, PARAM_PROPERTY_TYPE_IS_NULL);
                }
                ArgumentValidator.check(propertyCtx);
                ArgumentValidator.check(keyName);
                final byte[] encryptedKeyName = ArgumentValidator.checkString(keyName);
                // The key name goes to native as bytes from checkString; the type and owner are
                // sent as their keys, and the effective range as given.
                nativeSdk.doSetProperty(astDeviceType.getKey(), encryptedKeyName, keyData, keyDataType.getKey(), propertyCtx.getKey(), effectiveFrom, effectiveTo);

            } catch (OfflineStateException oex) {
                sdkListener.onSetPropertyEnd(astDeviceType, oex.getStatus(), -1, -1);
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            } catch (SdkException sdkEx) {
                alertDevice(astDeviceType, sdkEx.component, sdkEx.errorCode);
            }

            LOG.tag(sdkLogTag).add(10212).log();


        }
    }

    @Override
    public void doSetPropertyRequest(AstDeviceType astDeviceType) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10209).log();
            try {

                ArgumentValidator.check(astDeviceType);
                // As with the get request, a failed check is reported through the begin callback.
                nativeSdk.doSetPropertyRequest(astDeviceType.getKey());

            } catch (OfflineStateException oex) {
                sdkListener.onSetPropertyBegin(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            }
            LOG.tag(sdkLogTag).add(10210).log();

        }
    }

    @Override
    public void doSetUserId(String userId) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10247).log();
            // The user id is forwarded without any Java-side check.
            nativeSdk.doSetUserId(userId);
            LOG.tag(sdkLogTag).add(10248).log();
        }
    }

    @Override
    public void doTransaction(AstDeviceType astDeviceType, AstConfirmation signalType, String transactionInput) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10184).add(signalType).add(10185).log();
            try {
                ArgumentValidator.check(astDeviceType);
                ArgumentValidator.check(signalType);
                // The transaction input is passed as a String with no check here; only device and
                // confirmation type are checked.
                nativeSdk.doTransaction(astDeviceType.getKey(), signalType.getKey(), transactionInput);
            } catch (OfflineStateException oex) {
                sdkListener.onTransactionEnd(astDeviceType, oex.getStatus());
                sdkListener.onReport(astDeviceType, oex.getErrorCode().code);
            }
            LOG.tag(sdkLogTag).add(10186).log();

        }
    }

    @Override
    public void doTransportPin(String transportPin, String newPin) {
        // Converts both Strings to char arrays so the char[] overload can wipe them after use.
        doTransportPin(SecureString.toCharArray(transportPin), SecureString.toCharArray(newPin));
    }

    @Override
    public void doTransportPin(char[] transportPin, char[] newPin) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10207).log();

            SecureString unsecureTransportPin = new SecureString(transportPin);
            SecureString unsecureNewPin = new SecureString(newPin);

            try {
                ArgumentValidator.check(unsecureTransportPin);
                ArgumentValidator.check(unsecureNewPin);
                // Same shape as doPinUnblock: both values as Latin-1, with MIDENTITY for errors
                // and reports.
                nativeSdk.doTransportPin(unsecureTransportPin.getLatin1Bytes(), unsecureNewPin.getLatin1Bytes());
            } catch (SdkException sdkEx) {
                reportDeviceError(AstDeviceType.MIDENTITY, sdkEx.errorCode);
            } catch (OfflineStateException oex) {
                sdkListener.onTransportPinEnd(oex.getStatus());
                sdkListener.onReport(AstDeviceType.MIDENTITY, oex.getErrorCode().code);
            } finally {
                SecureString.wipe(unsecureTransportPin);
                SecureString.wipe(unsecureNewPin);
            }
            LOG.tag(sdkLogTag).add(10208).log();

        }
    }

    @Override
    public void enableCookieSharing(boolean enable) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10197).add(enable).add(10198).log();
            // Sets a static flag in ChannelImpl, so it affects every channel, not only channels
            // opened later.
            ChannelImpl.setCookieSharing(enable);
            LOG.tag(sdkLogTag).add(10199).log();
        }
    }

    @Override
    public void exit(int exitCode) {
        // Teardown order: client info, resources, the service stop, then the native exit. The
        // state is reset before channels, web views and cookies are cleared, so a getAstChannel
        // waiting on lock sees UNINITIALIZED afterwards.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10195).log();
            SdkInformation.INSTANCE.clientInformation().clear();
            ResourceManager.INSTANCE.release();
            // Uses the context stored by attachListener and the intent stored by the constructor.
            AppContext.INSTANCE.getContext().stopService(connectionIntent);
            nativeSdk.exit(exitCode);
            state = SdkState.UNINITIALIZED;
            synchronized (channels) {
                // The cast holds for entries added by getAstChannel, which only ever stores
                // ChannelImpl instances.
                for (AstChannel channel : channels.values()) {
                    ((ChannelImpl) channel).close();
                }
                channels.clear();
            }
            // Takes the instance monitor while lock is still held; the web views are destroyed
            // later on their UI threads.
            closeWebViews();
            ChannelImpl.clearCookies();
            LOG.tag(sdkLogTag).add(10196).log();
        }
    }

    @Override
    public byte[] getAppConfigParameterData() {
        byte[] AppConfigParameterDataFile = null;
        try {
            //Read file from configuration bundle
            ConfigStorage.INSTANCE.setDirectory(configuration.getConfigBundle());
            AppConfigParameterDataFile = ConfigStorage.INSTANCE.readAppConfig();
        } catch (IOException e) {
            reportError(READ_APP_CONFIG_FAILED.code);
        } catch (SdkException e) {
            reportError(e.errorCode);
        }
        return AppConfigParameterDataFile;
    }

    @Override
    public AstChannel getAstChannel() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10220).log();
            if (state.is(SdkState.UNINITIALIZED)) {
                LOG.tag(sdkLogTag).add(10221).log();
                return null;
            }

            final Long currentThread = Thread.currentThread().getId();
            synchronized (channels) {
                if (channels.get(currentThread) == null) {
                    channels.put(currentThread, new ChannelImpl(channels));
                } else {

                    if (!((ChannelImpl) channels.get(currentThread)).isOpen()) {
                        // remove returns the old channel, which is closed before a new one takes
                        // its place under the same thread id.
                        channels.remove(currentThread).closeConnection();
                        channels.put(currentThread, new ChannelImpl(channels));
                    }

                }
            }
            LOG.tag(sdkLogTag).add(10222).log();
            // Read again after the map lock is released; lock is still held, so no other call in
            // this class can replace the entry in between.
            return channels.get(currentThread);
        }
    }

    @Override
    public InputStream getHardenedDownload(URL url) {
        InputStream inputStream = null;
        if (url == null || url.toExternalForm() == null) {
            LOG.tag(sdkLogTag).add(10230).log();
            sdkListener.onReport(deviceType, PARAM_URL_IS_NULL.code);
        } else {
            LOG.tag(sdkLogTag).add(10231).append(url.toExternalForm()).add(10232).log();
            List<String> whiteList = null;
            try {
                // The whitelist comes from the listener as a raw List. A value of another type
                // raises ClassCastException, caught below as an invalid-whitelist report.
                whiteList = (List) sdkListener.getAppConfigParameter(AstConfigParameter.WHITELIST);
                ArgumentValidator argumentValidator = new ArgumentValidator(whiteList);
                inputStream = argumentValidator.download(url);
            } catch (SdkException sdkException) {
                // Two downloader codes become onUrlBlocked with a reason: whitelist or
                // certificate. Any other SdkException becomes a device alert with its own
                // component.
                if (sdkException.errorCode == SdkErrorCode.DOWNLOADER_URL_BLOCKED.getCode()) {
                    sdkListener.onUrlBlocked(url.toExternalForm(), AstUrlBlockedReason.WHITE_LIST_ERROR);
                } else if (sdkException.errorCode == SdkErrorCode.DOWNLOADER_SSL_UNTRUSTED.getCode()) {
                    sdkListener.onUrlBlocked(url.toExternalForm(), AstUrlBlockedReason.CERTIFICATE_ERROR);
                } else {
                    LOG.tag(logTag).add(10233).add(sdkException).log();
                    alertDevice(deviceType, sdkException.component, sdkException.errorCode);
                }
            } catch (ClassCastException classCastException) {
                LOG.tag(logTag).add(10234).add(classCastException).log();
                sdkListener.onReport(deviceType, PARAM_INVALID_WHITELIST_TYPE.code);
            } catch (Throwable throwable) {
                LOG.tag(logTag).add(10235).add(throwable).log();
                reportRouterError(deviceType, ComponentType.WEBVIEW_MODEL, SdkErrorCode.DOWNLOADER_UNHANDLED_EXCEPTION.getCode());
            }
        }

        return inputStream;
    }

    @Override
    public AstInformation getInformation() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10252).log();
            // Returns the shared singleton, so every caller sees the same information object.
            return (SdkInformation.INSTANCE);
        }
    }

    @Override
    public AstMacroSdk getMacroSdk() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10251).log();
            return macroSdk;
        }
    }

    @Override
    public AstStatus init(String appId, byte[] packetHeader, String clientVersion) {
        // Checks run in order: library present, configuration requirements, allowed host devices,
        // native init. Each failure returns its status at once and leaves the state UNINITIALIZED.
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10149).append(appId).add(10150).append(ByteUtils.toHex(packetHeader)).add(10151).append(clientVersion)
                    .add(10152).log();
            if (!ClassNames.nativeLibraryLoaded) {
                LOG.tag(logTag).append(ERROR_NATIVE_LIBRARY_NOT_EXIST.toString());
                reportError(ERROR_NATIVE_LIBRARY_NOT_EXIST.code);
                LOG.tag(sdkLogTag).add(10153).log();
                return AstStatus.INTERNAL_ERROR;
            }
            // Cookies are cleared on every init call, before any check can fail.
            ChannelImpl.clearCookies();

            AstStatus status = configuration.checkRequirements();
            if (status != AstStatus.OK) {
                LOG.tag(sdkLogTag).add(10154).add(status).add(10155).log();
                return status;
            }

            status = configuration.checkAllowedHostDevices();
            if (status != AstStatus.OK) {
                LOG.tag(sdkLogTag).add(10156).add(status).add(10157).log();
                return status;
            }

            int nativeStatus = nativeSdk.init(appId, packetHeader, clientVersion);
            // The native int is mapped to an AstStatus, and only OK goes on.
            status = AstStatus.find(nativeStatus);

            if (status != AstStatus.OK) {
                LOG.tag(sdkLogTag).add(10158).add(status).add(10159).log();
                return status;
            }
            // The client information is recorded only after the native init succeeded; the header
            // bytes are parsed into a PacketHeader.
            SdkInformation.INSTANCE.clientInformation().setAppId(appId);
            SdkInformation.INSTANCE.clientInformation().setHeader(PacketHeader.parse(packetHeader));
            SdkInformation.INSTANCE.clientInformation().setAppVersion(clientVersion);
            // Set before the Bluetooth step, so if that step fails and returns INVALID_PARAMETER,
            // the state stays INITIALIZED.
            state = SdkState.INITIALIZED;

            try {
                // Every policy except SOFTWARE builds the Bluetooth transport and hands the link
                // singleton to native.
                if (configuration.getCertificatePolicy() != ConfigChecker.CertificatePolicy.SOFTWARE) {
                    bluetoothDevice = new BluetoothTransport(configuration);
                    new BluetoothLink(bluetoothDevice);
                    nativeSdk.setBtDevice(BluetoothLink.getInstance());
                }
            } catch (SdkException e1) {
                sdkListener.onReport(deviceType, e1.errorCode);
                LOG.tag(sdkLogTag).add(10160).log();
                return AstStatus.INVALID_PARAMETER;
            }

            // If registerUpdate ran before init, its native registration was deferred and happens
            // here.
            if (updateManager != null) {
                LOG.tag(sdkLogTag).add(10161).log();
                nativeSdk.registerUpdate(UpdateDispatcher.getCallbackClasses(), AstUpdateWrapper.createInfoUrlIntent());
            }
            LOG.tag(sdkLogTag).add(10162).add(status).add(10163).log();
            return status;
        }
    }

    @Override
    public WebView openWebView(Activity activity, String url) {
        LOG.tag(sdkLogTag).add(10187).append(url).add(10188).log();
        // Delegates with a null web-view listener.
        return openWebView(activity, url, null);
    }

    @Override
    public WebView openWebView(Activity activity, String url, AstWebViewListener webViewListener) {
        LOG.tag(sdkLogTag).add(10189).append(url).add(10190).log();
        // A null activity throws instead of being reported, because it is used as the map key and
        // for UI-thread posting.
        if (activity == null) throw new NullPointerException("Activity parameter must not be null.");
        WebView layout = null;
        List<String> whiteList = null;
        String errorPage = null;
        try {
            // Reading the whitelist or error page can fail; the error is then reported and null
            // returned before any view is touched. A missing error page falls back to the built-in
            // message.
            whiteList = configuration.getWhitelist();
            errorPage = configuration.getWebViewErrorPage();
            if (errorPage == null) {
                errorPage = ERROR_PAGE_MESSAGE_WEBVIEW;
            }
        } catch (SdkException e) {
            LOG.tag(logTag).add(e).log();
            reportError(e.errorCode);
            return layout;
        }
        try {
            // The instance monitor guards webViews against concurrent close calls; it is not the
            // lock that the native calls use.
            synchronized (this) {
                layout = createWebView(activity, url, whiteList, errorPage, webViewListener);
            }
        } catch (SdkException e) {
            // Any failure in creation is reported as one WEBVIEW_INITIALIZE_FAILED code; the
            // detailed code is only logged.
            LOG.tag(logTag).add(WEBVIEW_INITIALIZE_FAILED).add(10191).add(e).log();
            reportError(WEBVIEW_INITIALIZE_FAILED.code);
        }

        return layout;
    }

    @Override
    public void registerAppLogging(AstLogListener logListener) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10249).log();
            // The listener is set on the bridge before native logging is reset.
            SdkCallbackBridge.setLogListener(logListener);
            nativeSdk.resetLogging();
            LOG.tag(sdkLogTag).add(10250).log();
        }
    }

    @Override
    public AstKeystorage registerKeystorage(AstKeystorageListener astKeystorageListener) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10243).log();
            // The bridge instance is not kept; it must be built before its callback classes are
            // read for the native registration.
            new KeystorageBridge(astKeystorageListener);
            nativeSdk.registerKeystorage(KeystorageBridge.getCallbackClasses());
            LOG.tag(sdkLogTag).add(10244).log();
            return new KeystorageImpl(this, astKeystorageListener, sdkListener);
        }
    }

    @Override
    public AstUpdate registerUpdate(AstUpdateListener updateListener) {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10217).log();
            updateListenerBridge = new UpdateListenerForwarder(updateListener);
            updateManager = new UpdateDispatcher(updateListenerBridge);
            macroSdk.setListener(updateListenerBridge);

            if (state.is(SdkState.INITIALIZED)) {

                nativeSdk.registerUpdate(UpdateDispatcher.getCallbackClasses(), AstUpdateWrapper.createInfoUrlIntent());
            } else {
                LOG.tag(sdkLogTag).add(10218).log();
            }
            LOG.tag(sdkLogTag).add(10219).log();
            return new AstUpdateWrapper(this, updateListener, sdkListener);
        }
    }

    @Override
    public AstStatus resume() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10238).log();
            // The native int result is mapped to an AstStatus and returned.
            AstStatus status = AstStatus.find(nativeSdk.resume());
            LOG.tag(sdkLogTag).add(10239).add(status).add(10240).log();
            return status;
        }
    }

    @Override
    public void suspend() {
        synchronized (lock) {
            LOG.tag(sdkLogTag).add(10236).log();
            // Forwarded under the lock, with no state change on the Java side.
            nativeSdk.suspend();
            LOG.tag(sdkLogTag).add(10237).log();
        }
    }

    /**
     * Started once from the constructor. It either asks the listener to exit or reports a device
     * error; it never throws.
     */
    public final class SignatureCheckThread extends Thread {
        private AstSdkImpl outer;
        private LoggingSdkListener listener;

        public SignatureCheckThread(LoggingSdkListener ast_sdk_listener) {
            super();
            // Holds the enclosing instance so that run can call its private reportDeviceError.
            this.outer = AstSdkImpl.this;
            listener = ast_sdk_listener;
        }

        @Override
        public final void run() {
            try {
                //check signature of the native library
                boolean valid = LibraryVerifier.verifySignature();
                if (!valid)
                    listener.appExit(517);
            } catch (Throwable throwable) {
                LOG.tag(logTag).add(10145).add(throwable).log();
                outer.reportDeviceError(AstDeviceType.VIRTUALDEVICE, ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.code);
            }
        }
    }
}
