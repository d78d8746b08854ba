package com.selrira.midapp.ast.api.messaging.result;

import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * Result of a messaging security call: its status and data.
 */
public interface AstSignResult {
    AstStatus getStatus();

    /** the message with the signer's certificate and the signature */
    byte[] getSignedData();
}
