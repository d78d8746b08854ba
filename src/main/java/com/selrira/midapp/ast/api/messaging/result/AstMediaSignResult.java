package com.selrira.midapp.ast.api.messaging.result;

import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * Result of a messaging security call: its status and data.
 */
public interface AstMediaSignResult {
    AstStatus getStatus();

    /** the signature with the signer's certificate */
    byte[] getSignatureData();
}
