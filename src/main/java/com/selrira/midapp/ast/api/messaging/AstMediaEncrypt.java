/*
 * Encrypts a stream in pieces. init starts it, each update returns that chunk's encrypted data,
 * and complete ends it, returning the secrets with a status.
 */
package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptCompleteResult;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptUpdateResult;

/**
 * Encrypts a stream: init, update per chunk, complete.
 */
public interface AstMediaEncrypt {
    AstStatus init();

    AstMediaEncryptUpdateResult update(byte[] data);

    AstMediaEncryptCompleteResult complete();
}
