package app.activation;

import com.selrira.midapp.ast.api.AstKeystorageListener;

/**
 * Holds the key storage listener for callbacks from the native side, like MessagingCallbacks does
 * for messaging. init (at SDK creation) drops the listener of an earlier SDK.
 */
public final class KeystorageBridge {
    static AstKeystorageListener listener;

    public KeystorageBridge(AstKeystorageListener listener) {
        KeystorageBridge.listener = listener;
    }

    public static void init() {
        listener = null;
    }

    /**
     * The callback classes the native side calls (none yet).
     */
    public static Object[][] getCallbackClasses() {
        return new Object[0][];
    }
}
