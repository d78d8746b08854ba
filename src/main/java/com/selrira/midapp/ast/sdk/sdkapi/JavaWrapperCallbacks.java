package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.LogHelper;

/**
 * Java helpers the native core calls back into; AstSdkImpl hands the instance to the native side
 * (SdkInterface.setJavaWrapperCallbacks) and then calls init.
 */
public final class JavaWrapperCallbacks {
    private static final String TAG = LogHelper.tagFor(JavaWrapperCallbacks.class);
    private static final JavaWrapperCallbacks INSTANCE = new JavaWrapperCallbacks();

    private JavaWrapperCallbacks() {
    }

    public static JavaWrapperCallbacks getInstance() {
        return INSTANCE;
    }

    public static void init() {
        LogHelper.LOG.tag(TAG).text("java wrapper callbacks ready").log();
    }
}
