package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstConfirmation;

/**
 * Functions that work without the server, given by AstSdk.doRegisterOfflineFunctions; outcomes
 * go to the AstOfflineFunctionsListener.
 */
public interface AstOfflineFunctions {
    void doProvidePin(AstConfirmation confirmation, byte[] pin);

    void enableAtcResynchronizationDuringNextLogin();

    void doGetReSynchronizationData();

    void doGenerateOtp(byte[] transactionData);

    void doGenerateSecureSequence(byte[] transactionData);
}
