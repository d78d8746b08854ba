package com.selrira.midapp.ast.sdk.sdkapi;

import com.selrira.midapp.ast.api.AstSdkListener;

/**
 * LoggingSdkListener under its obfuscated name: a() is getDefaultListener(), a(listener) is
 * setListener(listener). AstSdkFactory wraps the app's listener in one.
 */
public class i extends LoggingSdkListener {
    public i(AstSdkListener defaultListener) {
        super(defaultListener);
    }

    public final AstSdkListener a() {
        return getDefaultListener();
    }

    public final void a(AstSdkListener listener) {
        setListener(listener);
    }
}
