package com.selrira.midapp.ast.api.messaging.result;

import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * Result of a messaging security call: its status and data.
 */
public interface AstMediaVerifyResult {
    AstStatus getStatus();

    /** the signer's certificate */
    byte[] getSignerCertificate();
}
