package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;

/**
 * The application context the SDK was attached with (AstSdkImpl.attachListener).
 */
public enum AppContext {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
