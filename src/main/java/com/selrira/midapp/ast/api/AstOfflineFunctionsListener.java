/*
 * Callbacks pair with AstOfflineFunctions calls by name, such as doGenerateOtp with
 * onGenerateOtpEnd; each carries an AstStatus, and generated data arrives as bytes.
 */
package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * Receives the outcome of AstOfflineFunctions calls.
 */
public interface AstOfflineFunctionsListener {
    void onProvidePinEnd(AstStatus status, int retryCounter, int code);

    void onGetReSynchronizationDataEnd(AstStatus status, byte[] data, int code);

    void onGenerateOtpEnd(AstStatus status, byte[] otp);

    void onGenerateSecureSequenceEnd(AstStatus status, byte[] sequence);
}
