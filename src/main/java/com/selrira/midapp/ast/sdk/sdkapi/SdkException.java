package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.ComponentType;

/**
 * An SDK error: the component it comes from (ComponentType code) and its error code.
 */
public class SdkException extends Exception {
    public final int component;
    public final int errorCode;

    public SdkException(ComponentType component, int errorCode) {
        super(component + ": " + errorCode);
        this.component = component.getCode();
        this.errorCode = errorCode;
    }
}
