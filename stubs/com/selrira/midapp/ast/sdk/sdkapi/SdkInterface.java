/*
 * STAND-IN for the SDK's native core: in the real SDK the methods of SdkInterface are native (in
 * the library libnb) and talk to the vendor's server (activation, login, PIN, transaction
 * signing). Neither can be had, so this plain Java class takes their place with the called
 * methods only. It keeps the state the calls give it (the activated user and PIN, the PIN retry
 * counter, properties, a pending transaction; in the app's private storage) and answers through
 * the SdkCallbackBridge callbacks the way the native side does: on its own thread, after the call
 * has returned, with statuses computed from that state. It is a development core (nb_15 says so)
 * and holds no key and no library file: LibraryVerifier's signature check fails under it.
 * Beyond the plugin's flows it reactivates, renames and unblocks (the PUK is the activation code)
 * the user, holds callbacks while suspended, reaches the hardware device through the app's
 * BluetoothLink, keeps a messaging identity (StandInMessaging), computes offline one-time
 * passwords, reports an update the "server" published (publishUpdate) and sends its log to the
 * app's log listener. The web view proxy is none (nb_17 answers port 0).
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstLogStatus;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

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
    /** callbacks queued while the app is suspended, sent on resume */
    private static final List<Runnable> suspendedCallbacks = new ArrayList<Runnable>();
    private static boolean suspended;
    /** the offline functions' PIN was given in this session */
    private static boolean offlinePinVerified;
    private static boolean logging;
    private static BluetoothLink bluetoothLink;
    private static Intent updateInfoIntent;

    // ---------------------------------------------------------------- lifecycle

    public int createSdk(Object[][] callbackClasses, Context applicationContext, AssetManager assets, Intent launchIntent) {
        synchronized (SdkInterface.class) {
            context = applicationContext;
            session++;
            phase = Phase.NONE;
            heldAlerts.clear();
            endSession();
            bluetoothLink = null;
            updateInfoIntent = null;
            logging = false;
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
            endSession();
            log("session started");
            final String userId = userId();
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
            endSession();
            log("session ended (" + exitCode + ")");
        }
    }

    /** Sends the callbacks held since suspend; INVALID_STATE outside a session. */
    public int resume() {
        synchronized (SdkInterface.class) {
            if (phase == Phase.NONE) {
                return AstStatus.INVALID_STATE.getKey();
            }
            suspended = false;
            for (Runnable callback : suspendedCallbacks) {
                post(callback);
            }
            suspendedCallbacks.clear();
            return AstStatus.OK.getKey();
        }
    }

    /** The app went to the background: callbacks are held until resume. */
    public void suspend() {
        synchronized (SdkInterface.class) {
            suspended = phase != Phase.NONE;
        }
    }

    /** Starts the log anew; from now on it also goes to the app's log listener. */
    public void resetLogging() {
        synchronized (SdkInterface.class) {
            logging = true;
            log("logging started");
        }
    }

    private static void endSession() {
        suspended = false;
        suspendedCallbacks.clear();
        offlinePinVerified = false;
    }

    /** A line of the stand-in's log: to logcat, and to the app's log listener once logging started. */
    private static void log(final String message) {
        Log.d(TAG, message);
        if (logging) {
            worker.execute(new Runnable() {
                public void run() {
                    SdkCallbackBridge.ReceiveLogMessageCallback.dispatch(message, AstLogStatus.INFO.getKey());
                }
            });
        }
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
            if (userId() == null) {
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
                        .putString("pukHash", encode(hmac("HmacSHA256", salt, code)))
                        .putInt("pukRetries", MAX_PIN_TRIES)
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
            if (phase != Phase.LOGIN || userId == null || !userId.equals(userId())) {
                status = AstStatus.INVALID_STATE;
            } else {
                status = withUpdate(checkPin(pin));
            }
            if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE) {
                long counter = store().getLong("counter", 0) + 1;
                boolean resynchronize = store().getBoolean("resynchronize", false);
                store().edit().putLong("counter", counter).remove("resynchronize").commit();
                otp = hotp(decode(store().getString("secret", "")), counter);
                try {
                    loginData = new JSONObject().put("userId", userId).put("counter", counter)
                            .put("atcResynchronization", resynchronize).toString();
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
            postUpdateInformation(status);
            if (status == AstStatus.PIN_BLOCKED) {
                post(new Runnable() {
                    public void run() {
                        SdkCallbackBridge.PinUnblockBeginCallback.dispatch();
                    }
                });
            }
        }
    }

    public void doActivation(int device, byte[] appId, String activationCode, byte[] password, byte[] pin) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.ActivationEndCallback.dispatch(VD, status);
            }
        }, NOT_SUPPORTED);
    }

    /**
     * Activates the activated user anew with a new activation code, its arguments in the slots
     * doActivation uses (PIN, user id, code): the PIN must be right (a wrong one counts down the
     * tries); the one-time-password secret, its counter and the PUK are renewed.
     */
    public void doReactivation(byte[] pinZ, String userId, byte[] activationCodeZ) {
        synchronized (SdkInterface.class) {
            byte[] pin = strip(pinZ);
            byte[] code = strip(activationCodeZ);
            AstStatus status;
            if (userId() == null) {
                status = AstStatus.INVALID_STATE;
            } else if (!store().getString("userId", "").equals(userId) || code.length == 0) {
                status = AstStatus.INVALID_PARAMETER;
            } else {
                status = withUpdate(checkPin(pin));
            }
            if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE) {
                store().edit().putString("secret", encode(hmac("HmacSHA256", code, userId.getBytes(UTF8))))
                        .putLong("counter", 0)
                        .putString("pukHash", encode(hmac("HmacSHA256", decode(store().getString("salt", "")), code)))
                        .commit();
            }
            Arrays.fill(pin, (byte) 0);
            Arrays.fill(code, (byte) 0);
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    SdkCallbackBridge.ReActivationEndCallback.dispatch(status);
                }
            }, status.getKey());
            postUpdateInformation(status);
        }
    }

    /** Removes the activated user (and what belongs to it). */
    public void doDeactivate(String appId) {
        synchronized (SdkInterface.class) {
            final String userId = userId();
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

    /** Renames the activated user; the next login is asked for under the new id. */
    public void doSetUserId(String userId) {
        synchronized (SdkInterface.class) {
            AstStatus status;
            if (userId() == null) {
                status = AstStatus.INVALID_STATE;
            } else if (userId == null || userId.length() == 0) {
                status = AstStatus.INVALID_PARAMETER;
            } else {
                store().edit().putString("userId", userId).commit();
                status = AstStatus.OK;
            }
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    SdkCallbackBridge.SetUserIdEndCallback.dispatch(status);
                }
            }, status.getKey());
        }
    }

    // ---------------------------------------------------------------- PIN

    /** A PIN change is possible in a logged-in session. */
    public void doPinChangeRequest(int device) {
        whenLoggedIn(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.PinChangeBeginCallback.dispatch(VD, status);
            }
        });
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

    /**
     * Sets a new PIN with the PUK (the activation code) and gives back all PIN tries. A wrong PUK
     * counts down its own tries (INVALID_PIN, the tries left in the second argument); none left
     * is PIN_BLOCKED for good.
     */
    public void doPinUnblock(byte[] pukZ, byte[] newPinZ) {
        synchronized (SdkInterface.class) {
            byte[] puk = strip(pukZ);
            byte[] newPin = strip(newPinZ);
            AstStatus status;
            int pukRetries = store().getInt("pukRetries", 0);
            if (userId() == null) {
                status = AstStatus.INVALID_STATE;
            } else if (pukRetries <= 0) {
                status = AstStatus.PIN_BLOCKED;
            } else if (!MessageDigest.isEqual(hmac("HmacSHA256", decode(store().getString("salt", "")), puk),
                    decode(store().getString("pukHash", "")))) {
                pukRetries--;
                store().edit().putInt("pukRetries", pukRetries).commit();
                status = AstStatus.INVALID_PIN;
            } else if (!pinPolicy(newPin)) {
                status = AstStatus.INVALID_PARAMETER;
            } else {
                pukRetries = MAX_PIN_TRIES;
                setPin(newPin);
                store().edit().putInt("pukRetries", pukRetries).commit();
                status = AstStatus.OK;
            }
            Arrays.fill(puk, (byte) 0);
            Arrays.fill(newPin, (byte) 0);
            final int tries = pukRetries;
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    SdkCallbackBridge.PinUnblockEndCallback.dispatch(status, tries);
                }
            }, status.getKey());
        }
    }

    /**
     * Replaces the PIN the device has (first the one given at activation) without a login: the
     * old one is checked like a login's, the new one like a PIN change's.
     */
    public void doTransportPin(byte[] transportPinZ, byte[] newPinZ) {
        synchronized (SdkInterface.class) {
            byte[] transportPin = strip(transportPinZ);
            byte[] newPin = strip(newPinZ);
            AstStatus status;
            if (userId() == null) {
                status = AstStatus.INVALID_STATE;
            } else {
                status = checkPin(transportPin);
                if (status == AstStatus.OK && (!pinPolicy(newPin) || Arrays.equals(transportPin, newPin))) {
                    status = AstStatus.INVALID_PARAMETER;
                } else if (status == AstStatus.OK) {
                    setPin(newPin);
                }
            }
            Arrays.fill(transportPin, (byte) 0);
            Arrays.fill(newPin, (byte) 0);
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    SdkCallbackBridge.TransportPinEndCallback.dispatch(status);
                }
            }, status.getKey());
        }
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
        whenLoggedIn(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.SetPropertyBeginCallback.dispatch(VD, status);
            }
        });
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
        whenLoggedIn(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.GetPropertyBeginCallback.dispatch(VD, status);
            }
        });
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
            log("server reachable");
            post(new Runnable() {
                public void run() {
                    SdkCallbackBridge.ServerConnectionCallback.dispatch(VD, AstConnectionState.CONNECTED.getKey());
                }
            });
        }
    }

    /**
     * Connects the paired hardware device of that name through the app's link (challenge and
     * secure channel); a failure was alerted by the link and ends with NOT_REACHABLE. Without a
     * link (certificate policy "software") there is no hardware device: INVALID_STATE.
     */
    public void doConnectHwDevice(final String name) {
        synchronized (SdkInterface.class) {
            final BluetoothLink link = bluetoothLink;
            post(new Runnable() {
                public void run() {
                    AstStatus status = link == null ? AstStatus.INVALID_STATE
                            : link.connect(name) == 0 ? AstStatus.OK : AstStatus.NOT_REACHABLE;
                    SdkCallbackBridge.ConnectHwDeviceEndCallback.dispatch(status.getKey());
                    if (status == AstStatus.OK) {
                        SdkCallbackBridge.DeviceConnectionCallback.dispatch(AstDeviceType.MIDENTITY.getKey(), AstConnectionState.CONNECTED.getKey());
                    }
                }
            });
        }
    }

    /** Searches the paired hardware devices in reach (this takes until the search ends). */
    public void doDetectHwDevices() {
        synchronized (SdkInterface.class) {
            final BluetoothLink link = bluetoothLink;
            post(new Runnable() {
                public void run() {
                    Object[] found = link == null ? null : link.discover();
                    List<String> names = new ArrayList<String>();
                    for (int i = 0; found != null && i < found.length; i++) {
                        names.add(String.valueOf(found[i]));
                    }
                    AstStatus status = link == null ? AstStatus.INVALID_STATE : found == null ? AstStatus.NOT_REACHABLE : AstStatus.OK;
                    SdkCallbackBridge.DetectHwDevicesEndCallback.dispatch(status.getKey(), names);
                }
            });
        }
    }

    public void doDisconnectHwDevice() {
        synchronized (SdkInterface.class) {
            final BluetoothLink link = bluetoothLink;
            post(new Runnable() {
                public void run() {
                    if (link != null) {
                        link.release();
                    }
                    SdkCallbackBridge.DisconnectHwDeviceEndCallback.dispatch((link == null ? AstStatus.INVALID_STATE : AstStatus.OK).getKey());
                    if (link != null) {
                        SdkCallbackBridge.DeviceConnectionCallback.dispatch(AstDeviceType.MIDENTITY.getKey(), AstConnectionState.DISCONNECTED.getKey());
                    }
                }
            });
        }
    }

    /** The hardware device as the app reaches it over Bluetooth (AstSdkImpl.init). */
    public void setBtDevice(BluetoothLink link) {
        synchronized (SdkInterface.class) {
            bluetoothLink = link;
        }
    }

    public void setBtDeviceAlert(int code) {
        doAlert(AstDeviceType.MIDENTITY.getKey(), ComponentType.HARDWARE_DEVICE.getCode(), code);
    }

    // ---------------------------------------------------------------- registrations and update

    /** The app takes update reports; an info URL is opened with this intent. */
    public void registerUpdate(Object[][] callbackClasses, Intent infoUrlIntent) {
        synchronized (SdkInterface.class) {
            updateInfoIntent = infoUrlIntent;
            log("update registered");
        }
    }

    public void registerKeystorage(Object[][] callbackClasses) {
        log("key storage registered");
    }

    public void doRegisterOfflineFunctions(Object[][] callbackClasses) {
        registered(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.RegisterOfflineFunctionsEndCallback.dispatch(status);
            }
        });
    }

    public void doRegisterMessaging(Object[][] callbackClasses) {
        registered(new StatusCallback() {
            public void dispatch(int status) {
                SdkCallbackBridge.RegisterMessagingEndCallback.dispatch(status);
            }
        });
    }

    /** A request that needs a logged-in session. */
    private static void whenLoggedIn(StatusCallback callback) {
        synchronized (SdkInterface.class) {
            postStatus(callback, (phase == Phase.LOGGED_IN ? AstStatus.OK : AstStatus.INVALID_STATE).getKey());
        }
    }

    /** A registration needs an activated user. */
    private static void registered(StatusCallback callback) {
        postStatus(callback, (userId() != null ? AstStatus.OK : AstStatus.INVALID_STATE).getKey());
    }

    /**
     * Stands in for the server publishing a new version of the app: the next login or
     * reactivation reports it (UPDATE_AVAILABLE; UPDATE_NECESSARY refuses the login until the app
     * is updated).
     */
    public static void publishUpdate(String name, String version, int size, String infoUrl, boolean necessary) {
        synchronized (SdkInterface.class) {
            store().edit().putString("update.name", name).putString("update.version", version).putInt("update.size", size)
                    .putString("update.infoUrl", infoUrl).putBoolean("update.necessary", necessary).commit();
        }
    }

    /** The update starts (OK) if one was published; the app is replaced from its store. */
    public void doStartUpdate(final int device) {
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                UpdateDispatcher.UpdateBeginCallback.handleUpdateBegin(device, status);
            }
        }, (store().contains("update.version") ? AstUpdateStatus.OK : AstUpdateStatus.INVALID_STATE).getKey());
    }

    /** Opens the published update's info URL with the intent registerUpdate gave. */
    public void doOpenInfoUrl(final int device) {
        synchronized (SdkInterface.class) {
            AstUpdateStatus status = AstUpdateStatus.INVALID_STATE;
            if (updateInfoIntent != null && store().contains("update.infoUrl")) {
                context.startActivity(new Intent(updateInfoIntent).setData(Uri.parse(store().getString("update.infoUrl", ""))));
                status = AstUpdateStatus.OK;
            }
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    UpdateDispatcher.OpenInfoUrlCallback.handleOpenInfoUrlEnd(device, status);
                }
            }, status.getKey());
        }
    }

    /** A published update turns an OK into UPDATE_AVAILABLE, or into UPDATE_NECESSARY. */
    private static AstStatus withUpdate(AstStatus status) {
        if (status != AstStatus.OK || !store().contains("update.version")) {
            return status;
        }
        return store().getBoolean("update.necessary", false) ? AstStatus.UPDATE_NECESSARY : AstStatus.UPDATE_AVAILABLE;
    }

    /** The update's details, which complete the update report of a login or reactivation. */
    private static void postUpdateInformation(final AstStatus status) {
        if (status != AstStatus.UPDATE_AVAILABLE && status != AstStatus.UPDATE_NECESSARY) {
            return;
        }
        final String name = store().getString("update.name", null);
        final String version = store().getString("update.version", null);
        final int size = store().getInt("update.size", 0);
        post(new Runnable() {
            public void run() {
                UpdateDispatcher.InformationAvailableCallback.handleInformationAvailable(VD, status.getKey(), name, version,
                        AstUpdateType.APP.getKey(), size);
            }
        });
    }

    // ---------------------------------------------------------------- offline functions

    /**
     * The PIN for the offline functions, checked like a login's, if the app allows offline PIN
     * verification (ALLOW_OFFLINE_PIN_VERIFICATION); else INVALID_STATE.
     */
    public void doProvidePin(int confirmation, byte[] pinZ) {
        synchronized (SdkInterface.class) {
            byte[] pin = strip(pinZ);
            AstStatus status;
            String[] allowed = SdkCallbackBridge.AppConfigParameterGetter.getAppConfigParameter2(
                    AstConfigParameter.ALLOW_OFFLINE_PIN_VERIFICATION.getKey());
            if (userId() == null || allowed.length == 0 || !"true".equals(allowed[0])) {
                status = AstStatus.INVALID_STATE;
            } else if (confirmation != AstConfirmation.OK.getKey()) {
                status = AstStatus.CANCELLED;
            } else {
                status = checkPin(pin);
            }
            offlinePinVerified = status == AstStatus.OK;
            Arrays.fill(pin, (byte) 0);
            final int retries = retries();
            postStatus(new StatusCallback() {
                public void dispatch(int status) {
                    OfflineFunctionsBridge.ProvidePinEndCallback.dispatch(status, retries, 0);
                }
            }, status.getKey());
        }
    }

    /** The next login tells the server to resynchronise the one-time-password counter. */
    public void enableAtcResynchronizationDuringNextLogin() {
        synchronized (SdkInterface.class) {
            if (userId() != null) {
                store().edit().putBoolean("resynchronize", true).commit();
            }
        }
    }

    /** What the server needs to resynchronise: the one-time password of the counter, and the counter. */
    public void doGetReSynchronizationData() {
        synchronized (SdkInterface.class) {
            final boolean activated = userId() != null;
            final long counter = store().getLong("counter", 0);
            final byte[] data = activated ? hotp(decode(store().getString("secret", "")), counter).getBytes(UTF8) : null;
            post(new Runnable() {
                public void run() {
                    OfflineFunctionsBridge.GetReSynchronizationDataEndCallback.dispatch(
                            (activated ? AstStatus.OK : AstStatus.INVALID_STATE).getKey(), data, (int) counter);
                }
            });
        }
    }

    /** A one-time password over the next counter and the transaction data (none: a plain HOTP). */
    public void doGenerateOtp(byte[] transactionData) {
        final byte[] otp = offlineCode("HmacSHA1", transactionData, 6, false);
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.GenerateOtpEndCallback.dispatch(status, otp);
            }
        }, (otp != null ? AstStatus.OK : AstStatus.INVALID_STATE).getKey());
    }

    /** An 8-digit code signing the transaction data (required) with the next counter. */
    public void doGenerateSecureSequence(byte[] transactionData) {
        final byte[] sequence = offlineCode("HmacSHA256", transactionData, 8, true);
        postStatus(new StatusCallback() {
            public void dispatch(int status) {
                OfflineFunctionsBridge.GenerateSecureSequenceEndCallback.dispatch(status, sequence);
            }
        }, (sequence != null ? AstStatus.OK : AstStatus.INVALID_STATE).getKey());
    }

    /** Null unless the offline PIN was given (and, if required, there is transaction data). */
    private static synchronized byte[] offlineCode(String algorithm, byte[] data, int digits, boolean dataRequired) {
        if (!offlinePinVerified || (dataRequired && (data == null || data.length == 0))) {
            return null;
        }
        long counter = store().getLong("counter", 0) + 1;
        store().edit().putLong("counter", counter).commit();
        byte[] message = ByteBuffer.allocate(8 + (data == null ? 0 : data.length)).putLong(counter)
                .put(data == null ? new byte[0] : data).array();
        return truncate(hmac(algorithm, decode(store().getString("secret", "")), message), digits).getBytes(UTF8);
    }

    // ---------------------------------------------------------------- messaging

    /** Makes a new messaging identity (see StandInMessaging). */
    public void doCreateIdentity() {
        messagingStep(new MessagingStep() {
            public void run(StandInMessaging messaging) {
                byte[][] certificates = new byte[2][];
                MessagingCallbacks.CreateIdentityCallback.dispatch(messaging.createIdentity(certificates), certificates[0], certificates[1]);
            }
        });
    }

    public void doDeleteIdentity() {
        messagingStep(new MessagingStep() {
            public void run(StandInMessaging messaging) {
                MessagingCallbacks.DeleteIdentityCallback.dispatch(messaging.deleteIdentity());
            }
        });
    }

    public void doExportIdentity(final int keyMode, byte[] passwordZ) {
        final byte[] password = strip(passwordZ);
        messagingStep(new MessagingStep() {
            public void run(StandInMessaging messaging) {
                ByteArrayOutputStream exported = new ByteArrayOutputStream();
                int status = messaging.exportIdentity(keyMode, password, exported);
                Arrays.fill(password, (byte) 0);
                MessagingCallbacks.ExportIdentityCallback.dispatch(status, status == AstStatus.OK.getKey() ? exported.toByteArray() : null);
            }
        });
    }

    /** The identity's encryption and signature certificates; there is no CA certificate. */
    public void doGetCertificates() {
        messagingStep(new MessagingStep() {
            public void run(StandInMessaging messaging) {
                byte[][] certificates = new byte[2][];
                MessagingCallbacks.GetCertificatesCallback.dispatch(messaging.certificates(certificates), certificates[0], certificates[1], null);
            }
        });
    }

    public void doImport(final int keyMode, final byte[] identity, byte[] passwordZ) {
        final byte[] password = strip(passwordZ);
        messagingStep(new MessagingStep() {
            public void run(StandInMessaging messaging) {
                int status = messaging.importIdentity(keyMode, identity, password);
                Arrays.fill(password, (byte) 0);
                MessagingCallbacks.ImportEndCallback.dispatch(status);
            }
        });
    }

    private interface MessagingStep {
        void run(StandInMessaging messaging);
    }

    /** Runs the step on the worker (key generation takes a while). */
    private static void messagingStep(final MessagingStep step) {
        synchronized (SdkInterface.class) {
            post(new Runnable() {
                public void run() {
                    step.run(new StandInMessaging(store()));
                }
            });
        }
    }

    // ---------------------------------------------------------------- message and media security (StandInMessaging)

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    public long createNewMessageSecurity() {
        return newHandle();
    }

    public void destroyMessageSecurity(long handle) {
    }

    public int encrypt(long handle, byte[] message, Object[] certificates, ByteArrayOutputStream out) {
        return messaging().encrypt(message, certificates, out);
    }

    public int decrypt(long handle, byte[] message, ByteArrayOutputStream out) {
        return messaging().decrypt(message, out);
    }

    public int sign(long handle, byte[] message, ByteArrayOutputStream out) {
        return messaging().sign(message, out);
    }

    public int verify(long handle, byte[] signature, ByteArrayOutputStream message, ByteArrayOutputStream signer) {
        return messaging().verify(signature, message, signer);
    }

    public long createNewMediaSign() {
        return newHandle();
    }

    public int initMediaSign(long handle) {
        return messaging().initMediaSign(handle);
    }

    public int updateMediaSign(long handle, byte[] data) {
        return messaging().updateSignature(handle, data);
    }

    public int finalMediaSign(long handle, ByteArrayOutputStream out) {
        return messaging().finalMediaSign(handle, out);
    }

    public void destroyMediaSign(long handle) {
        StandInMessaging.destroy(handle);
    }

    public long createNewMediaVerify() {
        return newHandle();
    }

    public int initMediaVerify(long handle, byte[] signature) {
        return messaging().initMediaVerify(handle, signature);
    }

    public int updateMediaVerify(long handle, byte[] data) {
        return messaging().updateSignature(handle, data);
    }

    public int finalMediaVerify(long handle, ByteArrayOutputStream out) {
        return messaging().finalMediaVerify(handle, out);
    }

    public void destroyMediaVerify(long handle) {
        StandInMessaging.destroy(handle);
    }

    public long createNewMediaEncrypt() {
        return newHandle();
    }

    public int initMediaEncrypt(long handle) {
        return messaging().initMediaEncrypt(handle);
    }

    public int updateMediaEncrypt(long handle, byte[] data, ByteArrayOutputStream out) {
        return messaging().updateMediaCipher(handle, data, out);
    }

    public int finalMediaEncrypt(long handle, ByteArrayOutputStream out) {
        return messaging().finalMediaEncrypt(handle, out);
    }

    public void destroyMediaEncrypt(long handle) {
        StandInMessaging.destroy(handle);
    }

    public long createNewMediaDecrypt() {
        return newHandle();
    }

    public int initMediaDecrypt(long handle, byte[] secrets) {
        return messaging().initMediaDecrypt(handle, secrets);
    }

    public int updateMediaDecrypt(long handle, byte[] data, ByteArrayOutputStream out) {
        return messaging().updateMediaCipher(handle, data, out);
    }

    public int finalMediaDecrypt(long handle) {
        return messaging().finalMediaDecrypt(handle);
    }

    public void destroyMediaDecrypt(long handle) {
        StandInMessaging.destroy(handle);
    }

    public long createNewAccessTokenSecurity() {
        return newHandle();
    }

    public int generateAccessToken(long handle, byte[] data, ByteArrayOutputStream out) {
        return messaging().generateAccessToken(data, out);
    }

    /** The second argument is the signature certificate of the token's signer. */
    public int verifyAccessToken(long handle, byte[] token, byte[] certificate) {
        return StandInMessaging.verifyAccessToken(token, certificate);
    }

    public void destroyAccessTokenSecurity(long handle) {
    }

    private static synchronized StandInMessaging messaging() {
        return new StandInMessaging(store());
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
        if (suspended) {
            suspendedCallbacks.add(callback);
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

    /** The activated user, null before an activation. */
    private static String userId() {
        return store().getString("userId", null);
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
        return truncate(hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(counter).array()), 6);
    }

    /** RFC 4226's dynamic truncation of a MAC to that many decimal digits. */
    private static String truncate(byte[] mac, int digits) {
        int offset = mac[mac.length - 1] & 0x0F;
        int binary = ((mac[offset] & 0x7F) << 24) | ((mac[offset + 1] & 0xFF) << 16)
                | ((mac[offset + 2] & 0xFF) << 8) | (mac[offset + 3] & 0xFF);
        return String.format("%0" + digits + "d", binary % (digits == 6 ? 1000000 : 100000000));
    }

    /** A new PIN, with all tries. */
    private static void setPin(byte[] pin) {
        store().edit().putString("pinHash", encode(hmac("HmacSHA256", decode(store().getString("salt", "")), pin)))
                .putInt("retries", MAX_PIN_TRIES).commit();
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
