package com.selrira.midapp.ast.sdk.configuration;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;
import com.selrira.midapp.ast.sdk.sdkapi.d;

/**
 * ParameterReader under its obfuscated name: a(type, parameter) is getParameter, and its
 * SdkException comes as d.
 */
public final class b {
    private final ParameterReader reader;

    public b(AstSdkListener listener) {
        reader = new ParameterReader(listener);
    }

    public <T> T a(Class<T> type, AstConfigParameter parameter) throws d {
        try {
            return reader.getParameter(type, parameter);
        } catch (SdkException e) {
            throw new d(e);
        }
    }
}
