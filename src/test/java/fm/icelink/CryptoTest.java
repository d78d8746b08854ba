/*
 * Checks the Crypto helpers against fixed published vectors and against the JDK's own providers.
 * The first test runs HMAC-SHA1, HMAC-MD5 and AES-CBC in both directions against known outputs.
 * The second makes an RSA key with Crypto and rebuilds its public half as a JDK PublicKey. JDK
 * Signature objects then verify Crypto's signatures, and a JDK Cipher makes ciphertext for Crypto
 * to decrypt.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fm.BitAssistant;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoTest
{
    /**
     * Turns a hex string into bytes, so expected outputs can be written inline.
     */
    private static byte[] hex(String s)
    {
        return BitAssistant.getHexBytes(s);
    }

    @Test
    public void hmacAndAesMatchKnownVectors() throws Exception
    {
        // RFC 2202 test case 1
        byte[] data = "Hi There".getBytes("US-ASCII");
        byte[] key = new byte[20];
        java.util.Arrays.fill(key, (byte)0x0b);
        assertArrayEquals(hex("b617318655057264e28bc0b6fb378c8ef146be00"), Crypto.getHmacSha1(key, data, 0, data.length));
        // The MD5 case takes only the first 16 bytes of the 20-byte key, matching the 16-byte key
        // of the MD5 vector.
        assertArrayEquals(hex("9294727a3638bb1c13f48ef8158bfc9d"), Crypto.getHmacMd5(BitAssistant.subArray(key, 0, 16), data));

        // NIST SP 800-38A F.2.1 and F.2.5, first block
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a");
        byte[] out = new byte[16];
        // The return value is the number of bytes written: one 16-byte block in gives 16 out, so
        // no padding block is added.
        assertEquals(16, (int)Crypto.encryptAes128Cbc(hex("2b7e151628aed2a6abf7158809cf4f3c"), iv, plain, 0, out, 0, 16));
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), out);
        byte[] back = new byte[16];
        assertEquals(16, Crypto.decryptAes128Cbc(hex("2b7e151628aed2a6abf7158809cf4f3c"), iv, out, 0, back, 0, 16));
        assertArrayEquals(plain, back);
        byte[] key256 = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
        // The 128-bit ciphertext in out was already checked, so the buffer is reused and
        // overwritten here.
        Crypto.encryptAes256Cbc(key256, iv, plain, 0, out, 0, 16);
        assertArrayEquals(hex("f58c4c04d6e5f1ba779eabfb5f7bfbd6"), out);
    }

    @Test
    public void rsaAgreesWithTheJdk() throws Exception
    {
        RSAKey key = Crypto.createRsaKey();
        // BigInteger(1, bytes) reads the bytes as an unsigned magnitude, so a modulus whose first
        // byte has its top bit set does not turn negative.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(new BigInteger(1, key.getModulus()), new BigInteger(1, key.getPublicExponent())));
        byte[] data = "signed data".getBytes("US-ASCII");

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertTrue(verifier.verify(Crypto.signRsaSha256(data, key)));

        // the TLS 1.0 MD5+SHA-1 signature is PKCS #1 type 1 padding without DigestInfo
        byte[] md5sha1 = Crypto.getMd5Sha1Hash(data);
        byte[] signature = Crypto.signRsaMd5Sha1(md5sha1, key);
        // NONEwithRSA does not hash the input or wrap it in a DigestInfo, so it checks exactly the
        // padded-hash form that the comment above describes.
        Signature raw = Signature.getInstance("NONEwithRSA");
        raw.initVerify(publicKey);
        raw.update(md5sha1);
        assertTrue(raw.verify(signature));
        assertTrue(Crypto.verifyRsaMd5Sha1(md5sha1, signature, key));
        // Flipping one bit of the hash must make verification fail, so the check is not a constant
        // true.
        md5sha1[0] ^= 1;
        assertFalse(Crypto.verifyRsaMd5Sha1(md5sha1, signature, key));

        // The JDK encrypts with the public key and PKCS #1 padding; decryptRsa must undo this with
        // the private half held in key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        assertArrayEquals(data, Crypto.decryptRsa(cipher.doFinal(data), key));
    }
}
