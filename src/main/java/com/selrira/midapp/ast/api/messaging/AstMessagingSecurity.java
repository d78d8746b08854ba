/*
 * Applies the messaging identity to single messages. encrypt also takes the recipients'
 * certificates, while decrypt, sign and verify take one byte array each. Every call returns a
 * result object carrying a status and output bytes.
 */
package com.selrira.midapp.ast.api.messaging;

import com.selrira.midapp.ast.api.messaging.result.AstDecryptResult;
import com.selrira.midapp.ast.api.messaging.result.AstEncryptResult;
import com.selrira.midapp.ast.api.messaging.result.AstSignResult;
import com.selrira.midapp.ast.api.messaging.result.AstVerifyResult;

import java.util.List;

/**
 * Encrypts, decrypts, signs and verifies messages with the messaging identity.
 */
public interface AstMessagingSecurity {
    AstDecryptResult decrypt(byte[] message);

    AstEncryptResult encrypt(byte[] message, List<byte[]> certificates);

    AstSignResult sign(byte[] message);

    AstVerifyResult verify(byte[] signature);
}
