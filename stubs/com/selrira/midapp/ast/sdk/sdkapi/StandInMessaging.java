/*
 * STAND-IN, part of the SdkInterface stand-in (see there): the messaging identity of the SDK's
 * native core and its message, media and access-token security, which the native library
 * computes. The identity is two RSA key pairs (encryption, signature) kept with the stand-in's
 * state. The stand-in has no certification authority: a "certificate" here is the public key's
 * X.509 SubjectPublicKeyInfo encoding, and there is no CA certificate. Data that does not check
 * out (a changed byte, a wrong password, not addressed to this identity) is INVALID_PARAMETER;
 * without an activated user or an identity, or on a handle not initialised, INVALID_STATE.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.SharedPreferences;
import android.util.Base64;

import com.selrira.midapp.ast.api.enums.AstKeyMode;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInMessaging {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int OK = AstStatus.OK.getKey();
    private static final int NO_STATE = AstStatus.INVALID_STATE.getKey();
    private static final int REJECTED = AstStatus.INVALID_PARAMETER.getKey();
    private static final String WRAP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String SIGN = "SHA256withRSA";
    private static final int SECRETS = 32 + 16 + 32 + 32;
    private static final SecureRandom random = new SecureRandom();

    /** media operations in progress, by handle */
    private static final Map<Long, Media> media = new HashMap<Long, Media>();

    private final SharedPreferences store;

    StandInMessaging(SharedPreferences store) {
        this.store = store;
    }

    private static final class Media {
        Signature signature;
        Cipher cipher;
        Mac mac;
        byte[] secrets;
        byte[] expected;
        byte[] certificate;
    }

    // ---------------------------------------------------------------- identity

    /** [encryption key pair, signature key pair], or null without an identity */
    private KeyPair[] identity() throws GeneralSecurityException {
        String stored = store.getString("identity", null);
        return stored == null ? null : parseIdentity(Base64.decode(stored, Base64.NO_WRAP));
    }

    private static KeyPair[] parseIdentity(byte[] record) throws GeneralSecurityException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            KeyPair[] pairs = new KeyPair[2];
            for (int i = 0; i < 2; i++) {
                PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(read(in)));
                pairs[i] = new KeyPair(publicKey, rsa.generatePrivate(new PKCS8EncodedKeySpec(read(in))));
            }
            return pairs;
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static byte[] identityRecord(KeyPair[] pairs) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        for (KeyPair pair : pairs) {
            write(out, pair.getPublic().getEncoded());
            write(out, pair.getPrivate().getEncoded());
        }
        return record.toByteArray();
    }

    private void keep(KeyPair[] pairs) throws IOException {
        store.edit().putString("identity", Base64.encodeToString(identityRecord(pairs), Base64.NO_WRAP)).commit();
    }

    /** Makes a new identity for the activated user; certificates receives [encryption, signature] certificate. */
    int createIdentity(byte[][] certificates) {
        if (!store.contains("userId")) {
            return NO_STATE;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair[] pairs = {generator.generateKeyPair(), generator.generateKeyPair()};
            keep(pairs);
            return certificates(certificates);
        } catch (Exception e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    int certificates(byte[][] certificates) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            certificates[0] = pairs[0].getPublic().getEncoded();
            certificates[1] = pairs[1].getPublic().getEncoded();
            return OK;
        } catch (GeneralSecurityException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    int deleteIdentity() {
        if (!store.contains("identity")) {
            return NO_STATE;
        }
        store.edit().remove("identity").commit();
        return OK;
    }

    /**
     * The identity encrypted under the password (PBKDF2): AES-GCM WITH_INTEGRITY, AES-CBC
     * WITHOUT_INTEGRITY. Layout: key mode, 16 bytes salt, IV (12 or 16 bytes), ciphertext.
     */
    int exportIdentity(int keyMode, byte[] password, ByteArrayOutputStream out) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            byte[] salt = randomBytes(16);
            boolean integrity = keyMode == AstKeyMode.WITH_INTEGRITY.getKey();
            byte[] iv = randomBytes(integrity ? 12 : 16);
            out.write(keyMode);
            out.write(salt);
            out.write(iv);
            out.write(passwordCipher(Cipher.ENCRYPT_MODE, integrity, password, salt, iv).doFinal(identityRecord(pairs)));
            return OK;
        } catch (Exception e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** Takes an exported identity (same key mode and password) as this device's identity. */
    int importIdentity(int keyMode, byte[] exported, byte[] password) {
        boolean integrity = keyMode == AstKeyMode.WITH_INTEGRITY.getKey();
        int ivLength = integrity ? 12 : 16;
        if (!store.contains("userId")) {
            return NO_STATE;
        }
        if (exported == null || exported.length < 1 + 16 + ivLength + 1 || exported[0] != keyMode) {
            return REJECTED;
        }
        try {
            byte[] salt = copy(exported, 1, 16);
            byte[] iv = copy(exported, 17, ivLength);
            Cipher cipher = passwordCipher(Cipher.DECRYPT_MODE, integrity, password, salt, iv);
            keep(parseIdentity(cipher.doFinal(exported, 17 + ivLength, exported.length - 17 - ivLength)));
            return OK;
        } catch (GeneralSecurityException e) {
            return REJECTED;
        } catch (IOException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    private static Cipher passwordCipher(int mode, boolean integrity, byte[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(new String(password, UTF8).toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance(integrity ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), integrity ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        return cipher;
    }

    // ---------------------------------------------------------------- messages

    /**
     * Encrypts for the holders of the certificates (none given: this identity): an AES-GCM
     * content key wrapped (RSA-OAEP) for each, named by its certificate's SHA-256.
     */
    int encrypt(byte[] message, Object[] certificates, ByteArrayOutputStream result) {
        try {
            if (certificates == null || certificates.length == 0) {
                KeyPair[] pairs = identity();
                if (pairs == null) {
                    return NO_STATE;
                }
                certificates = new Object[]{pairs[0].getPublic().getEncoded()};
            }
            byte[] key = randomBytes(32);
            byte[] iv = randomBytes(12);
            DataOutputStream out = new DataOutputStream(result);
            out.writeInt(certificates.length);
            for (Object certificate : certificates) {
                Cipher wrap = Cipher.getInstance(WRAP);
                wrap.init(Cipher.ENCRYPT_MODE, publicKey((byte[]) certificate));
                out.write(sha256((byte[]) certificate));
                write(out, wrap.doFinal(key));
            }
            out.write(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            out.write(cipher.doFinal(message));
            return OK;
        } catch (GeneralSecurityException e) {
            return REJECTED;
        } catch (IOException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    int decrypt(byte[] encrypted, ByteArrayOutputStream result) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(encrypted));
            byte[] own = sha256(pairs[0].getPublic().getEncoded());
            byte[] key = null;
            for (int recipients = in.readInt(); recipients > 0; recipients--) {
                byte[] name = new byte[32];
                in.readFully(name);
                byte[] wrapped = read(in);
                if (MessageDigest.isEqual(name, own)) {
                    Cipher unwrap = Cipher.getInstance(WRAP);
                    unwrap.init(Cipher.DECRYPT_MODE, pairs[0].getPrivate());
                    key = unwrap.doFinal(wrapped);
                }
            }
            byte[] iv = new byte[12];
            in.readFully(iv);
            if (key == null) {
                return REJECTED;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            result.write(cipher.doFinal(rest(in)));
            return OK;
        } catch (GeneralSecurityException | IOException e) {
            return REJECTED;
        }
    }

    /** The message signed with this identity: message, signer's certificate, signature. */
    int sign(byte[] message, ByteArrayOutputStream result) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            Signature signature = Signature.getInstance(SIGN);
            signature.initSign(pairs[1].getPrivate());
            signature.update(message);
            DataOutputStream out = new DataOutputStream(result);
            write(out, message);
            write(out, pairs[1].getPublic().getEncoded());
            out.write(signature.sign());
            return OK;
        } catch (Exception e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** Checks a signed message; OK gives the message and the signer's certificate. */
    int verify(byte[] signed, ByteArrayOutputStream message, ByteArrayOutputStream signer) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(signed));
            byte[] content = read(in);
            byte[] certificate = read(in);
            Signature signature = Signature.getInstance(SIGN);
            signature.initVerify(publicKey(certificate));
            signature.update(content);
            if (!signature.verify(rest(in))) {
                return REJECTED;
            }
            message.write(content);
            signer.write(certificate);
            return OK;
        } catch (GeneralSecurityException | IOException e) {
            return REJECTED;
        }
    }

    // ---------------------------------------------------------------- media (streamed)

    int initMediaSign(long handle) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            Media state = new Media();
            state.signature = Signature.getInstance(SIGN);
            state.signature.initSign(pairs[1].getPrivate());
            state.certificate = pairs[1].getPublic().getEncoded();
            return start(handle, state);
        } catch (GeneralSecurityException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** Feeds a sign or verify operation. */
    int updateSignature(long handle, byte[] data) {
        Media state = media(handle);
        if (state == null || state.signature == null) {
            return NO_STATE;
        }
        try {
            state.signature.update(data);
            return OK;
        } catch (GeneralSecurityException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** The signature of what was fed: signer's certificate, then the signature. */
    int finalMediaSign(long handle, ByteArrayOutputStream result) {
        Media state = media(handle);
        if (state == null || state.signature == null) {
            return NO_STATE;
        }
        try {
            DataOutputStream out = new DataOutputStream(result);
            write(out, state.certificate);
            out.write(state.signature.sign());
            destroy(handle);
            return OK;
        } catch (Exception e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    int initMediaVerify(long handle, byte[] mediaSignature) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mediaSignature));
            Media state = new Media();
            state.certificate = read(in);
            state.expected = rest(in);
            state.signature = Signature.getInstance(SIGN);
            state.signature.initVerify(publicKey(state.certificate));
            return start(handle, state);
        } catch (GeneralSecurityException | IOException e) {
            return REJECTED;
        }
    }

    /** OK (with the signer's certificate) if what was fed matches the signature. */
    int finalMediaVerify(long handle, ByteArrayOutputStream signer) {
        Media state = media(handle);
        if (state == null || state.expected == null) {
            return NO_STATE;
        }
        try {
            boolean valid = state.signature.verify(state.expected);
            destroy(handle);
            if (!valid) {
                return REJECTED;
            }
            signer.write(state.certificate);
            return OK;
        } catch (GeneralSecurityException e) {
            return REJECTED;
        } catch (IOException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** AES-CTR with an HMAC-SHA256 over IV and ciphertext; the keys come out as the secrets. */
    int initMediaEncrypt(long handle) {
        return initMedia(handle, Cipher.ENCRYPT_MODE, concat(randomBytes(32), randomBytes(16), randomBytes(32)));
    }

    int initMediaDecrypt(long handle, byte[] secrets) {
        if (secrets == null || secrets.length != SECRETS) {
            return REJECTED;
        }
        int status = initMedia(handle, Cipher.DECRYPT_MODE, copy(secrets, 0, 80));
        if (status == OK) {
            media(handle).expected = copy(secrets, 80, 32);
        }
        return status;
    }

    private int initMedia(long handle, int mode, byte[] keys) {
        try {
            Media state = new Media();
            state.cipher = Cipher.getInstance("AES/CTR/NoPadding");
            state.cipher.init(mode, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(keys, 32, 16));
            state.mac = Mac.getInstance("HmacSHA256");
            state.mac.init(new SecretKeySpec(keys, 48, 32, "HmacSHA256"));
            state.mac.update(keys, 32, 16);
            state.secrets = keys;
            return start(handle, state);
        } catch (GeneralSecurityException e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** Encrypts or decrypts the next part. */
    int updateMediaCipher(long handle, byte[] data, ByteArrayOutputStream out) {
        Media state = media(handle);
        if (state == null || state.cipher == null) {
            return NO_STATE;
        }
        byte[] output = state.cipher.update(data);
        output = output == null ? new byte[0] : output;
        state.mac.update(state.expected == null ? output : data);
        out.write(output, 0, output.length);
        return OK;
    }

    /** The secrets a receiver needs: keys, IV and the MAC of the ciphertext. */
    int finalMediaEncrypt(long handle, ByteArrayOutputStream secrets) {
        Media state = media(handle);
        if (state == null || state.cipher == null || state.expected != null) {
            return NO_STATE;
        }
        byte[] all = concat(state.secrets, state.mac.doFinal());
        secrets.write(all, 0, all.length);
        destroy(handle);
        return OK;
    }

    /** OK if the ciphertext fed was the one the secrets' MAC covers. */
    int finalMediaDecrypt(long handle) {
        Media state = media(handle);
        if (state == null || state.expected == null) {
            return NO_STATE;
        }
        boolean valid = MessageDigest.isEqual(state.mac.doFinal(), state.expected);
        destroy(handle);
        return valid ? OK : REJECTED;
    }

    static void destroy(long handle) {
        synchronized (media) {
            media.remove(handle);
        }
    }

    private static int start(long handle, Media state) {
        synchronized (media) {
            media.put(handle, state);
        }
        return OK;
    }

    private static Media media(long handle) {
        synchronized (media) {
            return media.get(handle);
        }
    }

    // ---------------------------------------------------------------- access tokens

    /** A JSON Web Token (RS256, signed with this identity) whose payload is the data given. */
    int generateAccessToken(byte[] payload, ByteArrayOutputStream token) {
        try {
            KeyPair[] pairs = identity();
            if (pairs == null) {
                return NO_STATE;
            }
            String signingInput = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(UTF8)) + "." + base64Url(payload);
            Signature signature = Signature.getInstance(SIGN);
            signature.initSign(pairs[1].getPrivate());
            signature.update(signingInput.getBytes(UTF8));
            token.write((signingInput + "." + base64Url(signature.sign())).getBytes(UTF8));
            return OK;
        } catch (Exception e) {
            return AstStatus.INTERNAL_ERROR.getKey();
        }
    }

    /** OK if the token is signed by the holder of the (signature) certificate. */
    static int verifyAccessToken(byte[] token, byte[] certificate) {
        String text = new String(token, UTF8);
        int last = text.lastIndexOf('.');
        if (last < 0 || certificate == null) {
            return REJECTED;
        }
        try {
            Signature signature = Signature.getInstance(SIGN);
            signature.initVerify(publicKey(certificate));
            signature.update(text.substring(0, last).getBytes(UTF8));
            return signature.verify(Base64.decode(text.substring(last + 1), Base64.URL_SAFE)) ? OK : REJECTED;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return REJECTED;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static PublicKey publicKey(byte[] certificate) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(certificate));
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String base64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    private static void write(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad length");
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static byte[] rest(DataInputStream in) throws IOException {
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }
}
