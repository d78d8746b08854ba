package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaDecryptResult;

/**
 * Decrypts a stream: init with the secrets, update per chunk, complete.
 */
public interface AstMediaDecrypt {
    AstStatus init(byte[] secrets);

    AstMediaDecryptResult update(byte[] data);

    AstStatus complete();
}
