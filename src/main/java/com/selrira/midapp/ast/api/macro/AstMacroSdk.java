package com.selrira.midapp.ast.api.macro;

import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationConfig;
import com.selrira.midapp.ast.api.macro.anonymousactivation.AnonymousActivationResult;

/**
 * Multi-step flows run by the SDK itself (AstSdk.getMacroSdk).
 */
public interface AstMacroSdk {
    /**
     * Requests a new user from the configured server, activates and logs it in; the result goes
     * to the listener.
     */
    void doAnonymousActivation(AnonymousActivationConfig config, OnResultListener<AnonymousActivationResult> listener);

    interface OnResultListener<T> {
        void isFinished(T result);
    }
}
