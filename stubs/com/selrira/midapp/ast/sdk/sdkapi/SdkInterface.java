/*
 * STAND-IN for the SDK's native core: in the real SDK the methods of SdkInterface are native (in
 * the library libnb) and talk to the vendor's server (activation, login, PIN, transaction
 * signing). Neither can be had, so this plain Java class takes their place with the called
 * methods only. It keeps the state the calls give it (the activated user and PIN, the PIN retry
 * counter, properties, a pending transaction; in the app's private storage) and answers through
 * the SdkCallbackBridge callbacks the way the native side does: on its own thread, after the call
 * has returned, with statuses computed from that state. It is a development core (nb_15 says so)
 * and holds no key and no library file: LibraryVerifier's signature check fails under it.
 * Functions beyond the plugin's flows (hardware device, messaging, media, offline, update, web
 * view proxy) answer that they are not supported (INTERNAL_ERROR).
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.activation.BluetoothLink;
import app.activation.ComponentType;
import app.activation.MessagingCallbacks;
import app.activation.OfflineFunctionsBridge;
import app.activation.UpdateDispatcher;

public class SdkInterface {
    private static final String TAG = "SdkInterface(stand-in)";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_PIN_TRIES = 3;
    private static final int MIN_PIN_LENGTH = 4;
    private static final int VD = AstDeviceType.VIRTUALDEVICE.getKey();
    private static final int NOT_SUPPORTED = AstStatus.INTERNAL_ERROR.getKey();

    private enum Phase {
        /** no session: before init, after exit */
        NONE,
        /** init asked the app to activate */
        ACTIVATION,
        /** init (or an activation) asked the app to log in */
        LOGIN,
        LOGGED_IN,
        /** a transaction was announced and awaits the PIN and the confirmation */
        TRANSACTION
    }

    /** the "native thread": every callback goes out on it, in order */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sdk-stand-in");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Context context;
    /** counts sessions; a queued callback of an ended session is dropped */
    private static int session;
    private static Phase phase = Phase.NONE;
    private static boolean pinVerified;
    /** alerts raised outside a session, delivered when the next ones start */
    private static final List<Runnable> heldAlerts = new ArrayList<Runnable>();
    private static long nextHandle = 1;

    // ---------------------------------------------------------------- lifecycle

    public int createSdk(Object[][] callbackClasses, Context applicationContext, AssetManager assets, Intent launchIntent) {
        synchronized (SdkInterface.class) {
            context = applicationContext;
            session++;
            phase = Phase.NONE;
            heldAlerts.clear();
            Log.d(TAG, "created with " + callbackClasses.length + " callback classes");
            return AstStatus.OK.getKey();
        }
    }

    public void setJavaWrapperCallbacks(JavaWrapperCallbacks callbacks) {
        Log.d(TAG, "java wrapper callbacks set");
    }

    /** Nothing more to load: the stand-in is all Java. */
    public static void loadNative() {
        Log.d(TAG, "loaded");
    }

    /** Build type: 0, a development core (1 would be a release library). Never -1: nothing is pending. */
    public int nb_15() {
        return 0;
    }

    /** Pending callbacks: none. */
    public String[] nb_12(long unused) {
        return new String[0];
    }

    /**
     * Starts a session: asks the app to activate when no user is activated, to log in otherwise;
     * with a transaction pending, announces that instead.
     */
    public int init(String appId, byte[] header, String version) {
        synchronized (SdkInterface.class) {
            if (appId == null || version == null || header == null || header.length < 6) {
                return AstStatus.INVALID_PARAMETER.getKey();
            }
            session++;
            pinVerified = false;
            final String userId = store().getString("userId", null);
            phase = userId == null ? Phase.ACTIVATION : Phase.LOGIN;
            if (!heldAlerts.isEmpty()) {
                // one per session: an alert ends the flow it interrupts, so the next waits for
                // the next session
                post(heldAlerts.remove(0));
            }
            if (userId == null) {
                post(new Runnable() {
                    public void run() {
                        SdkCallbackBridge.ActivationBeginCallback.dispatch(VD);
                    }
                });
            } else if (store().contains("transaction")) {
                announceTransaction();
            } else {
                postLoginBegin(userId);
            }
            return AstStatus.OK.getKey();
        }
    }

    /** Ends the session; what is stored stays. */
    public void exit(int exitCode) {
        synchronized (SdkInterface.class) {
            session++;
            phase = Phase.NONE;
            pinVerified = false;
        }
    }

    public int resume() {
        synchronized (SdkInterface.class) {
            return (phase != Phase.NONE ? AstStatus.OK : AstStatus.INVALID_STATE).getKey();
        }
    }

    public void suspend() {
        Log.d(TAG, "suspend");
    }

    public void resetLogging() {
        Log.d(TAG, "logging reset");
    }

    /**
     * Reports an alert to the app (AlertCallback). Alerts about a listener callback that threw
     * are only logged: raising them again would fail the same way, without end.
     */
    public void doAlert(final int device, final int component, final int code) {
        if (component >= ComponentType.JNI_KEYSTORAGE_LISTENER.getCode() && component <= ComponentType.JNI_MESSAGING_LISTENER.getCode()) {
            Log.w(TAG, "listener failed: component " + component + ", code " + code);
            return;
        }
        Runnable alert = new Runnable() {
            public void run() {
                SdkCallbackBridge.AlertCallback.dispatch(device, component, code);
            }
        };
        synchronized (SdkInterface.class) {
            if (phase == Phase.NONE) {
                heldAlerts.add(alert);
            } else {
                post(alert);
            }
        }
    }

    // ---------------------------------------------------------------- the "server" side

    /**
     * Stands in for the server pushing a transaction to confirm (nothing else starts one). It is
     * announced at once in a logged-in session, else by the next init; false if no user is
     * activated.
     */
    public static boolean pushTransaction(String displayData, int timeoutSeconds) {
        synchronized (SdkInterface.class) {
            if (store().getString("userId", null) == null) {
                return false;
            }
            store().edit().putString("transaction", displayData).putInt("transactionTimeout", timeoutSeconds).commit();
            if (phase == Phase.LOGGED_IN) {
                announceTransaction();
            }
            return true;
        }
    }

    // ---------------------------------------------------------------- activation and login

    /**
     * Activates userId with the PIN (at least MIN_PIN_LENGTH characters) and a non-empty
     * activation code, then asks the app to log in.
     */
    public void doActivation(int device, byte[] pinZ, final String userId, byte[] activationCodeZ) {
        synchronized (SdkInterface.class) {
            byte[] pin = strip(pinZ);
            byte[] code = strip(activationCodeZ);
            AstStatus status;
            if (phase != Phase.ACTIVATION) {
                status = AstStatus.INVALID_STATE;
            } else if (userId == null || userId.length() == 0 || code.length == 0 || !pinPolicy(pin)) {
                status = AstStatus.INVALID_PARAMETER;
            } else {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                store().edit().putString("userId", userId)
                        .putString("salt", encode(salt))
                        .putString("pinHash", encode(hmac("HmacSHA256", salt, pin)))
                        .putInt("retries", MAX_PIN_TRIES)
                        .putString("secret", encode(hmac("HmacSHA256", code, userId.getBytes(UTF8))))
                        .putLong("counter", 0)
                        .commit();
                status = AstStatus.OK;
            }
            Arrays.fill(pin, (byte) 0);
            Arrays.fill(code, (byte) 0);
            final int result = status.getKey();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.ActivationEndCallback.dispatch(VD, result);
                }
            });
            if (status == AstStatus.OK) {
                phase = Phase.LOGIN;
                postLoginBegin(userId);
            }
        }
    }

    /**
     * Logs userId in. A wrong PIN counts down the tries (INVALID_PIN, the tries left in the last
     * argument); none left is PIN_BLOCKED. Success answers a one-time password (HOTP, RFC 4226)
     * and the login data.
     */
    public void doLogin(int device, byte[] pinZ, String userId) {
        synchronized (SdkInterface.class) {
            byte[] pin = strip(pinZ);
            AstStatus status;
            String otp = null;
            String loginData = null;
            if (phase != Phase.LOGIN || userId == null || !userId.equals(store().getString("userId", null))) {
                status = AstStatus.INVALID_STATE;
            } else {
                status = checkPin(pin);
            }
            if (status == AstStatus.OK) {
                long counter = store().getLong("counter", 0) + 1;
                store().edit().putLong("counter", counter).commit();
                otp = hotp(decode(store().getString("secret", "")), counter);
                try {
                    loginData = new JSONObject().put("userId", userId).put("counter", counter).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                phase = Phase.LOGGED_IN;
            }
            Arrays.fill(pin, (byte) 0);
            final int result = status.getKey();
            final int retries = retries();
            final String finalOtp = otp;
            final String finalLoginData = loginData;
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.LoginEndCallback.dispatch(VD, result, finalOtp, finalLoginData, 0, retries);
                }
            });
        }
    }

    public void doActivation(int device, byte[] appId, String activationCode, byte[] password, byte[] pin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.ActivationEndCallback.dispatch(VD, status);
            }
        }, NOT_SUPPORTED);
    }

    public void doReactivation(byte[] appId, String activationCode, byte[] pin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.ReActivationEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    /** Removes the activated user (and what belongs to it). */
    public void doDeactivate(String appId) {
        synchronized (SdkInterface.class) {
            final String userId = store().getString("userId", null);
            store().edit().clear().commit();
            phase = phase == Phase.NONE ? Phase.NONE : Phase.ACTIVATION;
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.DeactivateEndCallback.dispatch(AstStatus.OK.getKey(),
                            userId == null ? Collections.<String>emptyList() : Collections.singletonList(userId));
                }
            });
        }
    }

    public void doSetUserId(String userId) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.SetUserIdEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    // ---------------------------------------------------------------- PIN

    /** A PIN change is possible in a logged-in session. */
    public void doPinChangeRequest(int device) {
        synchronized (SdkInterface.class) {
            final int result = (phase == Phase.LOGGED_IN ? AstStatus.OK : AstStatus.INVALID_STATE).getKey();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.PinChangeBeginCallback.dispatch(VD, result);
                }
            });
        }
    }

    /**
     * Changes the PIN. A wrong old PIN counts down the tries like a login; a new PIN that is too
     * short or equals the old one is INVALID_PARAMETER; CANCEL ends with CANCELLED.
     */
    public void doPinChange(int device, int confirmation, byte[] oldPinZ, byte[] newPinZ) {
        synchronized (SdkInterface.class) {
            byte[] oldPin = strip(oldPinZ);
            byte[] newPin = strip(newPinZ);
            AstStatus status;
            if (phase != Phase.LOGGED_IN) {
                status = AstStatus.INVALID_STATE;
            } else if (confirmation != AstConfirmation.OK.getKey()) {
                status = AstStatus.CANCELLED;
            } else {
                status = checkPin(oldPin);
                if (status == AstStatus.OK && (!pinPolicy(newPin) || Arrays.equals(oldPin, newPin))) {
                    status = AstStatus.INVALID_PARAMETER;
                } else if (status == AstStatus.OK) {
                    store().edit().putString("pinHash", encode(hmac("HmacSHA256", decode(store().getString("salt", "")), newPin))).commit();
                }
            }
            Arrays.fill(oldPin, (byte) 0);
            Arrays.fill(newPin, (byte) 0);
            final int result = status.getKey();
            final int retries = retries();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.PinChangeEndCallback.dispatch(VD, result, retries);
                }
            });
        }
    }

    /**
     * The PIN for the announced transaction; the right one lets the transaction be confirmed.
     */
    public void doPinRequired(int device, int confirmation, byte[] pinZ) {
        synchronized (SdkInterface.class) {
            byte[] pin = strip(pinZ);
            AstStatus status;
            if (phase != Phase.TRANSACTION) {
                status = AstStatus.INVALID_STATE;
            } else if (confirmation != AstConfirmation.OK.getKey()) {
                status = AstStatus.CANCELLED;
            } else {
                status = checkPin(pin);
                pinVerified = status == AstStatus.OK;
            }
            Arrays.fill(pin, (byte) 0);
            final int result = status.getKey();
            final int retries = retries();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.PinRequiredEndCallback.dispatch(VD, result, retries);
                }
            });
        }
    }

    public void doPinUnblock(byte[] puk, byte[] newPin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.PinUnblockEndCallback.dispatch(status, 0);
            }
        }, NOT_SUPPORTED);
    }

    public void doTransportPin(byte[] transportPin, byte[] newPin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.TransportPinEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Confirms (OK, after the right PIN) or cancels the announced transaction; the text must be
     * the one announced. Ends the transaction block either way.
     */
    public void doTransaction(int device, int confirmation, String text) {
        synchronized (SdkInterface.class) {
            AstStatus status;
            boolean confirm = confirmation == AstConfirmation.OK.getKey();
            if (phase != Phase.TRANSACTION || text == null || !text.equals(store().getString("transaction", null))) {
                status = AstStatus.INVALID_STATE;
            } else if (!confirm) {
                status = AstStatus.CANCELLED;
            } else if (!pinVerified) {
                status = AstStatus.INVALID_STATE;
            } else {
                status = AstStatus.OK;
            }
            if (status != AstStatus.INVALID_STATE) {
                store().edit().remove("transaction").remove("transactionTimeout").commit();
                phase = Phase.LOGGED_IN;
            }
            final int result = status.getKey();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.TransactionEndCallback.dispatch(VD, result);
                    SdkCallbackBridge.TransactionBlockEndCallback.dispatch(VD);
                }
            });
        }
    }

    private static void announceTransaction() {
        final String text = store().getString("transaction", null);
        final int timeout = store().getInt("transactionTimeout", 0);
        phase = Phase.TRANSACTION;
        pinVerified = false;
        post(new Runnable() {
            public void run() {
                SdkCallbackBridge.TransactionBlockBeginCallback.dispatch(VD, timeout);
                SdkCallbackBridge.TransactionBeginCallback.dispatch(VD, text, AstConfirmationType.CONFIRMATION_REQUIRED.getKey());
                SdkCallbackBridge.PinRequiredBeginCallback.dispatch(VD, AstPinReason.TRANSACTION.getKey());
            }
        });
        if (timeout <= 0) {
            return;
        }
        final int announcedIn = session;
        worker.schedule(new Runnable() {
            public void run() {
                synchronized (SdkInterface.class) {
                    if (announcedIn != session || phase != Phase.TRANSACTION) {
                        return;
                    }
                    store().edit().remove("transaction").remove("transactionTimeout").commit();
                    phase = Phase.LOGGED_IN;
                }
                SdkCallbackBridge.PinRequiredEndCallback.dispatch(VD, AstStatus.USER_CONFIRMATION_TIMEOUT.getKey(), retries());
                SdkCallbackBridge.TransactionBlockEndCallback.dispatch(VD);
            }
        }, timeout, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------- properties

    public void doSetPropertyRequest(int device) {
        synchronized (SdkInterface.class) {
            final int result = (phase == Phase.LOGGED_IN ? AstStatus.OK : AstStatus.INVALID_STATE).getKey();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.SetPropertyBeginCallback.dispatch(VD, result);
                }
            });
        }
    }

    /** Stores the value under its owner and key (a 0-terminated key, as the SDK passes it). */
    public void doSetProperty(int device, byte[] keyZ, byte[] data, final int type, int owner, int effectiveFrom, int effectiveTo) {
        synchronized (SdkInterface.class) {
            String key = "property." + owner + "." + new String(strip(keyZ), UTF8);
            store().edit().putString(key, encode(data == null ? new byte[0] : data)).putInt(key + ".type", type).commit();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.SetPropertyEndCallback.dispatch(VD, AstStatus.OK.getKey(), 0, type);
                }
            });
        }
    }

    public void doGetPropertyRequest(int device) {
        synchronized (SdkInterface.class) {
            final int result = (phase == Phase.LOGGED_IN ? AstStatus.OK : AstStatus.INVALID_STATE).getKey();
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.GetPropertyBeginCallback.dispatch(VD, result);
                }
            });
        }
    }

    /** Answers the stored value, or INVALID_PARAMETER for a key never set. */
    public void doGetProperty(int device, byte[] keyZ, int owner) {
        synchronized (SdkInterface.class) {
            String key = "property." + owner + "." + new String(strip(keyZ), UTF8);
            final String value = store().getString(key, null);
            final int type = store().getInt(key + ".type", AstPropertyType.UTF8STRING.getKey());
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.GetPropertyEndCallback.dispatch(VD,
                            (value != null ? AstStatus.OK : AstStatus.INVALID_PARAMETER).getKey(),
                            value != null ? decode(value) : null, type, 0, type);
                }
            });
        }
    }

    // ---------------------------------------------------------------- server and hardware device

    /** The stand-in's "server" is in the app itself, so it is always reachable. */
    public void doCheckServerReachable() {
        synchronized (SdkInterface.class) {
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.ServerConnectionCallback.dispatch(VD, AstConnectionState.CONNECTED.getKey());
                }
            });
        }
    }

    public void doConnectHwDevice(String name) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.ConnectHwDeviceEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    public void doDetectHwDevices() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.DetectHwDevicesEndCallback.dispatch(status, Collections.<String>emptyList());
            }
        }, NOT_SUPPORTED);
    }

    public void doDisconnectHwDevice() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.DisconnectHwDeviceEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    public void setBtDevice(BluetoothLink link) {
        Log.d(TAG, "hardware device link set");
    }

    public void setBtDeviceAlert(int code) {
        doAlert(AstDeviceType.MIDENTITY.getKey(), ComponentType.HARDWARE_DEVICE.getCode(), code);
    }

    // ---------------------------------------------------------------- registrations and update

    public void registerUpdate(Object[][] callbackClasses, Intent infoUrlIntent) {
        Log.d(TAG, "update registered");
    }

    public void registerKeystorage(Object[][] callbackClasses) {
        Log.d(TAG, "key storage registered");
    }

    public void doRegisterOfflineFunctions(Object[][] callbackClasses) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.RegisterOfflineFunctionsEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    public void doRegisterMessaging(Object[][] callbackClasses) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.RegisterMessagingEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    public void doStartUpdate(final int device) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                UpdateDispatcher.UpdateBeginCallback.handleUpdateBegin(device, status);
            }
        }, AstUpdateStatus.INVALID_STATE.getKey());
    }

    public void doOpenInfoUrl(final int device) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                UpdateDispatcher.OpenInfoUrlCallback.handleOpenInfoUrlEnd(device, status);
            }
        }, AstUpdateStatus.INVALID_STATE.getKey());
    }

    // ---------------------------------------------------------------- offline functions

    public void doProvidePin(int confirmation, byte[] pin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.ProvidePinEndCallback.dispatch(status, -1, 0);
            }
        }, NOT_SUPPORTED);
    }

    public void enableAtcResynchronizationDuringNextLogin() {
        Log.d(TAG, "resynchronisation not supported");
    }

    public void doGetReSynchronizationData() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.GetReSynchronizationDataEndCallback.dispatch(status, null, -1);
            }
        }, NOT_SUPPORTED);
    }

    public void doGenerateOtp(byte[] transactionData) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.GenerateOtpEndCallback.dispatch(status, null);
            }
        }, NOT_SUPPORTED);
    }

    public void doGenerateSecureSequence(byte[] transactionData) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.GenerateSecureSequenceEndCallback.dispatch(status, null);
            }
        }, NOT_SUPPORTED);
    }

    // ---------------------------------------------------------------- messaging

    public void doCreateIdentity() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                MessagingCallbacks.CreateIdentityCallback.dispatch(status, null, null);
            }
        }, NOT_SUPPORTED);
    }

    public void doDeleteIdentity() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                MessagingCallbacks.DeleteIdentityCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    public void doExportIdentity(int keyMode, byte[] password) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                MessagingCallbacks.ExportIdentityCallback.dispatch(status, null);
            }
        }, NOT_SUPPORTED);
    }

    public void doGetCertificates() {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                MessagingCallbacks.GetCertificatesCallback.dispatch(status, null, null, null);
            }
        }, NOT_SUPPORTED);
    }

    public void doImport(int keyMode, byte[] identity, byte[] password) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                MessagingCallbacks.ImportEndCallback.dispatch(status);
            }
        }, NOT_SUPPORTED);
    }

    // ---------------------------------------------------------------- message and media security: handles only

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    public long createNewMessageSecurity() {
        return newHandle();
    }

    public void destroyMessageSecurity(long handle) {
    }

    public int encrypt(long handle, byte[] message, Object[] certificates, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int decrypt(long handle, byte[] message, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int sign(long handle, byte[] message, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int verify(long handle, byte[] signature, ByteArrayOutputStream message, ByteArrayOutputStream signer) {
        return NOT_SUPPORTED;
    }

    public long createNewMediaSign() {
        return newHandle();
    }

    public int initMediaSign(long handle) {
        return NOT_SUPPORTED;
    }

    public int updateMediaSign(long handle, byte[] data) {
        return NOT_SUPPORTED;
    }

    public int finalMediaSign(long handle, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public void destroyMediaSign(long handle) {
    }

    public long createNewMediaVerify() {
        return newHandle();
    }

    public int initMediaVerify(long handle, byte[] signature) {
        return NOT_SUPPORTED;
    }

    public int updateMediaVerify(long handle, byte[] data) {
        return NOT_SUPPORTED;
    }

    public int finalMediaVerify(long handle, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public void destroyMediaVerify(long handle) {
    }

    public long createNewMediaEncrypt() {
        return newHandle();
    }

    public int initMediaEncrypt(long handle) {
        return NOT_SUPPORTED;
    }

    public int updateMediaEncrypt(long handle, byte[] data, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int finalMediaEncrypt(long handle, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public void destroyMediaEncrypt(long handle) {
    }

    public long createNewMediaDecrypt() {
        return newHandle();
    }

    public int initMediaDecrypt(long handle, byte[] secrets) {
        return NOT_SUPPORTED;
    }

    public int updateMediaDecrypt(long handle, byte[] data, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int finalMediaDecrypt(long handle) {
        return NOT_SUPPORTED;
    }

    public void destroyMediaDecrypt(long handle) {
    }

    public long createNewAccessTokenSecurity() {
        return newHandle();
    }

    public int generateAccessToken(long handle, byte[] data, ByteArrayOutputStream out) {
        return NOT_SUPPORTED;
    }

    public int verifyAccessToken(long handle, byte[] token, byte[] data) {
        return NOT_SUPPORTED;
    }

    public void destroyAccessTokenSecurity(long handle) {
    }

    // ---------------------------------------------------------------- web view proxy: none

    /** Port of the local web proxy: 0, there is none. */
    public int nb_17(byte[] trustedCertsZ) {
        return 0;
    }

    /** The native side keeps no host list of its own: the SDK's whitelist decides. */
    public boolean nb_18(String host) {
        return true;
    }

    public void nb_19(WebView view) {
    }

    public void nb_20(WebView view) {
    }

    // ---------------------------------------------------------------- helpers

    private interface StatusCallback {
        void dispatch(int status);
    }

    private static void postStatus(final StatusCallback callback, final int status) {
        synchronized (SdkInterface.class) {
            post(new Runnable() {
                public void run() {
                    callback.dispatch(status);
                }
            });
        }
    }

    /** Queues a callback of the current session; without one there is nobody to answer (call holding the class lock). */
    private static void post(final Runnable callback) {
        if (phase == Phase.NONE) {
            Log.d(TAG, "no session: callback dropped");
            return;
        }
        final int postedIn = session;
        worker.execute(new Runnable() {
            public void run() {
                synchronized (SdkInterface.class) {
                    if (postedIn != session) {
                        return;
                    }
                }
                callback.run();
            }
        });
    }

    private static void postLoginBegin(String userId) {
        final List<String> users = Collections.singletonList(userId);
        post(new Runnable() {
            public void run() {
                SdkCallbackBridge.LoginBeginCallback.dispatch(VD, users);
            }
        });
    }

    private static SharedPreferences store() {
        return context.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE);
    }

    private static int retries() {
        return store().getInt("retries", 0);
    }

    /**
     * Checks the PIN against the stored hash and counts the tries: OK resets them, a wrong PIN
     * takes one (INVALID_PIN), none left is PIN_BLOCKED.
     */
    private static AstStatus checkPin(byte[] pin) {
        int retries = retries();
        if (retries <= 0) {
            return AstStatus.PIN_BLOCKED;
        }
        byte[] hash = hmac("HmacSHA256", decode(store().getString("salt", "")), pin);
        if (MessageDigest.isEqual(hash, decode(store().getString("pinHash", "")))) {
            store().edit().putInt("retries", MAX_PIN_TRIES).commit();
            return AstStatus.OK;
        }
        store().edit().putInt("retries", retries - 1).commit();
        return AstStatus.INVALID_PIN;
    }

    private static boolean pinPolicy(byte[] pin) {
        return new String(pin, UTF8).length() >= MIN_PIN_LENGTH;
    }

    /** HOTP (RFC 4226), 6 digits. */
    private static String hotp(byte[] secret, long counter) {
        byte[] mac = hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(counter).array());
        int offset = mac[mac.length - 1] & 0x0F;
        int binary = ((mac[offset] & 0x7F) << 24) | ((mac[offset + 1] & 0xFF) << 16)
                | ((mac[offset + 2] & 0xFF) << 8) | (mac[offset + 3] & 0xFF);
        return String.format("%06d", binary % 1000000);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes without the closing 0 byte the SDK adds to strings it passes. */
    private static byte[] strip(byte[] z) {
        if (z == null) {
            return new byte[0];
        }
        return z.length > 0 && z[z.length - 1] == 0 ? Arrays.copyOf(z, z.length - 1) : z.clone();
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
