/*
 * Checks the messaging identity and the security objects that work with it. Before each test,
 * setup activates a session, registers messaging and creates an identity, keeping its two
 * certificates from onCreateIdentityEnd. The tests then build the app.activation implementations
 * directly and pair each operation with its reverse. Each pair is fed the unchanged data, which
 * must succeed, and a copy with one bit flipped by changed, which must fail.
 */
package com.selrira.midapp.ast.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.enums.AstKeyMode;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.messaging.AstAccessTokenSecurity;
import com.selrira.midapp.ast.api.messaging.AstMediaDecrypt;
import com.selrira.midapp.ast.api.messaging.AstMediaEncrypt;
import com.selrira.midapp.ast.api.messaging.AstMediaSign;
import com.selrira.midapp.ast.api.messaging.AstMediaVerify;
import com.selrira.midapp.ast.api.messaging.AstMessaging;
import com.selrira.midapp.ast.api.messaging.AstMessagingListener;
import com.selrira.midapp.ast.api.messaging.AstMessagingSecurity;
import com.selrira.midapp.ast.api.messaging.result.AstEncryptResult;
import com.selrira.midapp.ast.api.messaging.result.AstMediaEncryptCompleteResult;
import com.selrira.midapp.ast.api.messaging.result.AstSignResult;
import com.selrira.midapp.ast.api.messaging.result.AstVerifyResult;

import app.activation.AccessTokenSecurityImpl;
import app.activation.MediaDecryptImpl;
import app.activation.MediaEncryptImpl;
import app.activation.MediaSignImpl;
import app.activation.MediaVerifyImpl;
import app.activation.MessageSecurityImpl;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messaging (doRegisterMessaging): the identity, and message, media and access-token security.
 * What one side encrypts or signs the other decrypts or verifies; a changed byte fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AstSdkMessagingTest {
    private final SdkSession session = new SdkSession();
    private AstSdk sdk;
    private AstMessaging messaging;
    /**
     * These come from index 2 and index 3 of onCreateIdentityEnd. Later certificates and signer
     * data are compared against them.
     */
    private byte[] encryptionCertificate;
    private byte[] signatureCertificate;

    @Before
    public void createIdentity() {
        sdk = session.activated().sdk;
        messaging = sdk.doRegisterMessaging(session.as(AstMessagingListener.class));
        assertEquals(AstStatus.OK, session.await("onRegisterMessagingEnd")[1]);
        messaging.doCreateIdentity();
        Object[] created = session.await("onCreateIdentityEnd");
        assertEquals(AstStatus.OK, created[1]);
        encryptionCertificate = (byte[]) created[2];
        signatureCertificate = (byte[]) created[3];
    }

    /**
     * Flips the lowest bit of the middle byte in a copy, so the caller's array stays as it was.
     * For a 12-byte array, index 6 is changed. The array must not be empty.
     */
    private static byte[] changed(byte[] data) {
        byte[] copy = data.clone();
        copy[copy.length / 2] ^= 1;
        return copy;
    }

    @Test
    public void identityExportedDeletedAndImported() {
        // The exported data at index 2 is kept for the imports below.
        messaging.doExportIdentity(AstKeyMode.WITH_INTEGRITY, "secret".toCharArray());
        Object[] exported = session.await("onExportIdentityEnd");
        assertEquals(AstStatus.OK, exported[1]);
        messaging.doDeleteIdentity();
        assertEquals(AstStatus.OK, session.await("onDeleteIdentityEnd")[1]);
        messaging.doGetCertificates();
        // After the delete no identity is left, so asking for certificates gives INVALID_STATE.
        assertEquals(AstStatus.INVALID_STATE, session.await("onGetCertificatesEnd")[1]);
        messaging.doImport(AstKeyMode.WITH_INTEGRITY, (byte[]) exported[2], "wrong".toCharArray());
        assertEquals(AstStatus.INVALID_PARAMETER, session.await("onImportEnd")[1]);
        // Both a wrong password and a password ending in a lone high surrogate, which has no valid
        // UTF-8 encoding, are refused. Only the export password restores the identity.
        messaging.doImport(AstKeyMode.WITH_INTEGRITY, (byte[]) exported[2], "pw\uD800".toCharArray());
        assertEquals(AstStatus.INVALID_PARAMETER, session.await("onImportEnd")[1]);
        messaging.doImport(AstKeyMode.WITH_INTEGRITY, (byte[]) exported[2], "secret".toCharArray());
        assertEquals(AstStatus.OK, session.await("onImportEnd")[1]);
        messaging.doGetCertificates();
        Object[] certificates = session.await("onGetCertificatesEnd");
        // The restored certificates match the ones created in setup, byte for byte.
        assertArrayEquals(encryptionCertificate, (byte[]) certificates[2]);
        assertArrayEquals(signatureCertificate, (byte[]) certificates[3]);
    }

    @Test
    public void messagesEncryptedAndSigned() throws Exception {
        AstMessagingSecurity security = new MessageSecurityImpl();
        byte[] message = "Meet at noon".getBytes();
        // The message is encrypted for this identity's own encryption certificate, so the same
        // identity can decrypt it.
        AstEncryptResult encrypted = security.encrypt(message, Collections.singletonList(encryptionCertificate));
        assertEquals(AstStatus.OK, encrypted.getStatus());
        assertArrayEquals(message, security.decrypt(encrypted.getEncryptedData()).getDecryptedData());
        assertEquals(AstStatus.INVALID_PARAMETER, security.decrypt(changed(encrypted.getEncryptedData())).getStatus());
        // for someone else only
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] other = generator.generateKeyPair().getPublic().getEncoded();
        assertEquals(AstStatus.INVALID_PARAMETER, security.decrypt(security.encrypt(message, Collections.singletonList(other)).getEncryptedData()).getStatus());

        AstSignResult signed = security.sign(message);
        assertEquals(AstStatus.OK, signed.getStatus());
        AstVerifyResult verified = security.verify(signed.getSignedData());
        assertEquals(AstStatus.OK, verified.getStatus());
        assertArrayEquals(message, verified.getVerifiedData());
        // Verification returns the signed message and the signer's certificate, which is the one
        // from setup.
        assertArrayEquals(signatureCertificate, verified.getSignerCertificate());
        assertEquals(AstStatus.INVALID_PARAMETER, security.verify(changed(signed.getSignedData())).getStatus());
    }

    @Test
    public void mediaSignedAndEncryptedInParts() {
        // Two parts, of 12 bytes and 11 bytes.
        byte[][] parts = {"first part, ".getBytes(), "second part".getBytes()};
        AstMediaSign sign = new MediaSignImpl();
        assertEquals(AstStatus.OK, sign.init());
        for (byte[] part : parts) {
            assertEquals(AstStatus.OK, sign.update(part));
        }
        // The signature comes only from complete(), after every part has been fed in order.
        byte[] signature = sign.complete().getSignatureData();
        assertEquals(AstStatus.OK, verifyMedia(signature, parts));
        assertEquals(AstStatus.INVALID_PARAMETER, verifyMedia(signature, new byte[][]{parts[0], changed(parts[1])}));

        AstMediaEncrypt encrypt = new MediaEncryptImpl();
        assertEquals(AstStatus.OK, encrypt.init());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Only the first part.length bytes of each update output are kept, so the collected
            // ciphertext is as long as the 23-byte plaintext.
            encrypted.write(encrypt.update(part).getEncryptedData(), 0, part.length);
        }
        // complete() gives the secrets that the decryptor takes in init.
        AstMediaEncryptCompleteResult complete = encrypt.complete();
        assertEquals(AstStatus.OK, complete.getStatus());
        byte[] ciphertext = encrypted.toByteArray();
        AstMediaDecrypt decrypt = new MediaDecryptImpl();
        assertEquals(AstStatus.OK, decrypt.init(complete.getSecrets()));
        // The decryptor takes the whole ciphertext in one update, not in the sender's parts.
        assertEquals("first part, second part", new String(decrypt.update(ciphertext).getDecryptedData()));
        assertEquals(AstStatus.OK, decrypt.complete());
        decrypt = new MediaDecryptImpl();
        decrypt.init(complete.getSecrets());
        // The update result is not checked here; the changed byte shows up at complete(), as
        // INVALID_PARAMETER.
        decrypt.update(changed(ciphertext));
        assertEquals(AstStatus.INVALID_PARAMETER, decrypt.complete());
    }

    /**
     * Runs a fresh verifier over the parts. The status of each update is ignored, and only
     * complete() decides the outcome.
     */
    private static AstStatus verifyMedia(byte[] signature, byte[][] parts) {
        AstMediaVerify verify = new MediaVerifyImpl();
        assertEquals(AstStatus.OK, verify.init(signature));
        for (byte[] part : parts) {
            verify.update(part);
        }
        return verify.complete().getStatus();
    }

    @Test
    public void accessTokenVerifiedWithTheSignersCertificate() {
        AstAccessTokenSecurity tokens = new AccessTokenSecurityImpl();
        // The token has the three dot-separated base64url parts of a JSON Web Token. Its header
        // and payload are JSON objects, and their encoding begins with eyJ.
        byte[] token = tokens.generateAccessToken("{\"sub\":\"alice\"}".getBytes()).getJSONWebTokenData();
        assertTrue(new String(token), new String(token).matches("eyJ[\\w-]+\\.eyJ[\\w-]+\\.[\\w-]+"));
        assertEquals(AstStatus.OK, tokens.verifyAccessToken(token, signatureCertificate));
        assertEquals(AstStatus.INVALID_PARAMETER, tokens.verifyAccessToken(changed(token), signatureCertificate));
        // Checked against the encryption certificate instead of the signer's, the same token is
        // refused.
        assertEquals(AstStatus.INVALID_PARAMETER, tokens.verifyAccessToken(token, encryptionCertificate));
    }
}
