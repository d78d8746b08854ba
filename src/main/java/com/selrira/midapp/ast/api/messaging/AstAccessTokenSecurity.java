/*
 * Generates an access token from data, returned with its status, and verifies a token against a
 * given certificate.
 */
package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstAccessTokenGenerateResult;

/**
 * Generates and verifies access tokens.
 */
public interface AstAccessTokenSecurity {
    AstAccessTokenGenerateResult generateAccessToken(byte[] data);

    AstStatus verifyAccessToken(byte[] token, byte[] certificate);
}
