/*
 * Encrypts one AES block at a time with the key set by init, for a counter-mode caller.
 */
package app.activation;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (the block function LibraryVerifier.aesCtr runs in counter mode).
 */
final class BlockCipher {
    private Cipher cipher;

    /**
     * The key must be 16, 24 or 32 bytes long; any other length becomes an IllegalStateException.
     */
    void init(byte[] key) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * init must have been called first. Only in[0..15] is read and only out[0..15] is written.
     */
    void encryptBlock(byte[] in, byte[] out) {
        try {
            cipher.doFinal(in, 0, 16, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
