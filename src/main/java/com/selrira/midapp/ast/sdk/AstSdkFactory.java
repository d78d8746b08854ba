package com.selrira.midapp.ast.sdk;

import android.content.Context;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingSdkListener;

/**
 * Creates the SDK. The app's listener is wrapped in the logging listener, through which every
 * callback reaches it. Call on a thread with a Looper (the UI thread): creation may show a toast.
 */
public final class AstSdkFactory {
    private AstSdkFactory() {
    }

    public static AstSdk getSdk(Context applicationContext, AstSdkListener listener) {
        return new AstSdkImpl(applicationContext, new LoggingSdkListener(listener));
    }
}
