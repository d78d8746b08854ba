package app.activation;

import com.selrira.midapp.ast.api.macro.AstMacroSdk;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

/**
 * Runs the SDK's macros. A macro takes over the SDK listener (and the update forwarder, once
 * registerUpdate gave one) while it runs, so it needs the current ones.
 */
public final class MacroSdkImpl implements AstMacroSdk {
    private static final String TAG = LogHelper.tagFor(MacroSdkImpl.class);

    private final AstSdkImpl sdk;
    private LoggingSdkListener sdkListener;
    private UpdateListenerForwarder updateForwarder;

    public MacroSdkImpl(AstSdkImpl sdk, LoggingSdkListener sdkListener) {
        this.sdk = sdk;
        this.sdkListener = sdkListener;
    }

    public synchronized void setListener(LoggingSdkListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    public synchronized void setListener(UpdateListenerForwarder updateForwarder) {
        this.updateForwarder = updateForwarder;
    }

    /**
     * Runs the anonymous activation on its own thread. The SDK listener must be the one
     * AstSdkFactory made (it can hand the callbacks over).
     */
    @Override
    public synchronized void doAnonymousActivation(AnonymousActivationConfig config, OnResultListener<AnonymousActivationResult> listener) {
        LogHelper.LOG.tag(TAG).text("anonymous activation").log();
        new Thread(new AnonymousActivationTask(listener, config, sdk, sdkListener, updateForwarder)).start();
    }
}
