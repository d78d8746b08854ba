package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * Whether AstSdk.init has succeeded since the last exit.
 */
public enum SdkState {
    UNINITIALIZED,
    INITIALIZED;

    public boolean is(SdkState state) {
        return this == state;
    }
}
