package app.activation;

import com.selrira.midapp.ast.api.AstKeystorage;
import com.selrira.midapp.ast.api.AstKeystorageListener;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

import java.util.Arrays;

/**
 * Key storage of the SDK (AstSdk.registerKeystorage); its events go to the listener through
 * KeystorageBridge.
 */
public final class KeystorageImpl implements AstKeystorage {
    private final AstSdkImpl sdk;
    private final AstKeystorageListener listener;
    private final LoggingSdkListener sdkListener;

    public KeystorageImpl(AstSdkImpl sdk, AstKeystorageListener listener, LoggingSdkListener sdkListener) {
        this.sdk = sdk;
        this.listener = listener;
        this.sdkListener = sdkListener;
    }

    /**
     * Overwrites secret bytes with zeros; null is left alone.
     */
    public static void clear(byte[] secret) {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
        }
    }
}
