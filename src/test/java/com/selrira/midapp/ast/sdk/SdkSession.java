/*
 * A Robolectric helper that drives the SDK and captures its callbacks through a single dynamic
 * proxy that implements every listener interface. In invoke, Object methods get identity
 * behaviour, and getAppConfigParameter is answered from the config map. Every other call becomes
 * an event array of the method name followed by its arguments, and waiters are notified. Tests
 * call start() or activated() first. They then drive sdk and pull callbacks with await(), which
 * removes the first matching event and waits up to 10 s for it.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.selrira.midapp.ast.api.AstKeystorageListener;
import com.selrira.midapp.ast.api.AstLogListener;
import com.selrira.midapp.ast.api.AstOfflineFunctionsListener;
import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app gets it from AstSdkFactory.getSdk, with a listener (for the SDK and every
 * registration) that records each callback and answers the app's configuration from a map.
 */
public final class SdkSession implements InvocationHandler {
    static final AstDeviceType VD = AstDeviceType.VIRTUALDEVICE;
    static final String PIN = "4711";
    static final String USER = "alice";
    static final byte[] VERSION = {1, 0, 0, 0, 0, 1};

    /**
     * Read live on each getAppConfigParameter call, so a test can change entries before the SDK
     * asks for them.
     */
    public final Map<AstConfigParameter, Object> config = new EnumMap<AstConfigParameter, Object>(AstConfigParameter.class);
    /**
     * One proxy covers all the listener interfaces, so the same object can be handed to the SDK
     * for any registration; as() casts it to the one needed.
     */
    final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AstSdkListener.class,
            AstMessagingListener.class, AstOfflineFunctionsListener.class, AstUpdateListener.class, AstLogListener.class,
            AstKeystorageListener.class, AstWebViewListener.class, AstMacroSdk.OnResultListener.class}, this);
    /**
     * Holds the callbacks not yet taken, in arrival order, and is guarded by its own monitor.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();
    public AstSdk sdk;

    public SdkSession() {
        config.put(AstConfigParameter.USE_DEVICE_NAME_SOFTWARE, false);
        config.put(AstConfigParameter.USE_DEVICE_NAME_HARDWARE, false);
        // The first pattern admits LocalServer URLs over http or https on any port.
        config.put(AstConfigParameter.WHITELIST, Arrays.asList("https?://127\\.0\\.0\\.1:\\d+/.*", "https://allowed\\.example/.*"));
        config.put(AstConfigParameter.CONNECTION_RETRY_COUNTER, 5);
        config.put(AstConfigParameter.CONNECTION_RETRY_INTERVAL, 5);
        config.put(AstConfigParameter.SERVER_BUSY_TIMEOUT, 10);
        config.put(AstConfigParameter.CONFIG_BUNDLE, "");
        config.put(AstConfigParameter.CERTIFICATE_POLICY, "software");
        config.put(AstConfigParameter.ALLOWED_HOST_DEVICES, ".*");
        config.put(AstConfigParameter.ALLOW_OFFLINE_PIN_VERIFICATION, true);
        config.put(AstConfigParameter.BLUETOOTH_DISABLE_TIMEOUT, 1);
        config.put(AstConfigParameter.WEB_VIEW_ERROR_PAGE, "The page could not be opened");
    }

    public AstSdkListener sdkListener() {
        return (AstSdkListener) listener;
    }

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        // The cast is unchecked, so a type the proxy does not implement fails at the caller's
        // assignment.
        return (T) listener;
    }

    /** Creates the SDK (READ_PHONE_STATE granted, as the SDK asks for it) and starts a session. */
    public SdkSession start() {
        // Granted before getSdk so the permission is already in place when the SDK is created.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sdk = AstSdkFactory.getSdk(RuntimeEnvironment.getApplication(), sdkListener());
        assertEquals(AstStatus.OK, sdk.init("en", VERSION, "Security"));
        return this;
    }

    /** Activates USER with PIN in a fresh session and logs in. */
    SdkSession activated() {
        start();
        // Waits for the SDK to request activation before supplying the PIN, user and activation
        // code.
        await("onActivationBegin");
        sdk.doActivation(VD, PIN.toCharArray(), USER, "AC-1234".toCharArray());
        // Index 2 is the callback's second argument, because index 0 holds the method name.
        assertEquals(AstStatus.OK, await("onActivationEnd")[2]);
        await("onLoginBegin");
        return login(PIN);
    }

    /** Ends the session and starts the next, which asks to log in. */
    SdkSession restart() {
        // Exits and re-initialises the same sdk object; the activation persists, so the new
        // session asks for login instead of activation.
        sdk.exit(0);
        assertEquals(AstStatus.OK, sdk.init("en", VERSION, "Security"));
        await("onLoginBegin");
        return this;
    }

    SdkSession login(String pin) {
        assertEquals(AstStatus.OK, loginEnd(pin)[2]);
        return this;
    }

    /** Logs USER in with that PIN; the onLoginEnd callback. */
    Object[] loginEnd(String pin) {
        sdk.doLogin(VD, pin.toCharArray(), USER);
        return await("onLoginEnd");
    }

    /** The error code of the SdkException the call throws (it must throw one). */
    public static int sdkError(ThrowingRunnable call) {
        // assertThrows fails the test when the call throws nothing or throws another type.
        return assertThrows(SdkException.class, call).errorCode;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            // Equals and hashCode are identity based and toString is fixed, so the proxy works as
            // a map key or set member inside the SDK.
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "SdkSession.listener";
        }
        if (method.getName().equals("getAppConfigParameter")) {
            // Absent parameters are answered with an empty string rather than null.
            return config.containsKey(args[0]) ? config.get(args[0]) : "";
        }
        // args is null for parameterless callbacks, giving an event holding only the name.
        Object[] event = new Object[(args == null ? 0 : args.length) + 1];
        event[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, event, 1, args.length);
        }
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
        return null;
    }

    /**
     * The arguments of the first recorded callback of that name (taken out of the record), waiting
     * for it at most 10 s. Element 0 is the name, the arguments follow.
     */
    public Object[] await(String name) {
        long deadline = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (true) {
                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i)[0].equals(name)) {
                        // Removing the event means a second await for the same name gets the next
                        // occurrence, for example a second onLoginEnd after a retry.
                        return events.remove(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                // Passes "" while time is left and null once the deadline has passed, so the test
                // fails with the names still pending.
                assertNotNull("no " + name + " among " + names(), left > 0 ? "" : null);
                try {
                    // left is positive here, so the wait is bounded. A notifyAll from invoke wakes
                    // it to rescan the list.
                    events.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Whether a callback of that name was recorded (and not yet taken). */
    public boolean has(String name) {
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only called from await while the events lock is held.
     */
    private List<Object> names() {
        List<Object> names = new ArrayList<Object>();
        for (Object[] event : events) {
            names.add(event[0]);
        }
        return names;
    }
}
