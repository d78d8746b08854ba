package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * SdkException under its obfuscated name: a is the component, b the error code.
 */
public class d extends SdkException {
    public final int a;
    public final int b;

    public d(SdkException e) {
        super(app.activation.ComponentType.ROUTER, e.errorCode);
        a = e.component;
        b = e.errorCode;
    }
}
