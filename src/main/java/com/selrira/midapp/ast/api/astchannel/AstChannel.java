package com.selrira.midapp.ast.api.astchannel;

/**
 * An HTTP channel of the SDK (AstSdk.getAstChannel): sends one request at a time and returns the
 * response.
 */
public interface AstChannel {
    AstResponse transfer(AstRequest request);

    void closeConnection();
}
