package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaVerifyResult;

/**
 * Verifies a signed stream: init with the signature, update per chunk, complete.
 */
public interface AstMediaVerify {
    AstStatus init(byte[] signature);

    AstStatus update(byte[] message);

    AstMediaVerifyResult complete();
}
