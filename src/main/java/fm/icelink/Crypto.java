package fm.icelink;

import fm.BitAssistant;
import fm.Encoding;
import fm.Log;
import fm.NetworkBuffer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides crypto support.
 */
public class Crypto {

  /**
   * Generates a sequence of bytes of the specified length using a secure random generator.
   * @param length The length of the sequence of bytes to be generated.
   * @return The sequence of bytes.
   */
  public static byte[] secureRandom(int length) {
    SecureRandom secureRandom = new SecureRandom();
    byte[] random = new byte[length];
    secureRandom.nextBytes(random);

    return random;
  }

  public static Integer encryptAes128Cbc(
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    return encryptAesCbc(
      128,
      key,
      iv,
      input,
      inputOffset,
      output,
      outputOffset,
      length
    );
  }

  public static Integer encryptAes256Cbc(
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    return encryptAesCbc(
      256,
      key,
      iv,
      input,
      inputOffset,
      output,
      outputOffset,
      length
    );
  }

  private static Integer encryptAesCbc(
    int keySize,
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    if (keySize != 128 && keySize != 192 && keySize != 256) {
      throw new Exception("Invalid key size.");
    }

    if (length % 16 != 0) {
      throw new Exception("Data length must be a multiple of 16.");
    }

    Integer integer;
    try {
      SecretKey skeySpec = new SecretKeySpec(key, "AES");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);

      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
      integer = cipher.doFinal(input, inputOffset, length, output, outputOffset);
    } catch(Exception ex) {
      Log.error("Could not encrypt data with AES.", ex);
      integer = 0;
    }

    return integer;
  }

  public static int decryptAes128Cbc(
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    return decryptAesCbc(
      128,
      key,
      iv,
      input,
      inputOffset,
      output,
      outputOffset,
      length
    );
  }

  public static int decryptAes256Cbc(
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    return decryptAesCbc(
      256,
      key,
      iv,
      input,
      inputOffset,
      output,
      outputOffset,
      length
    );
  }

  private static int decryptAesCbc(
    int keySize,
    byte[] key,
    byte[] iv,
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset,
    int length
  ) throws Exception {
    if (keySize != 128 && keySize != 192 && keySize != 256) {
      throw new Exception("Invalid key size.");
    }

    if (length % 16 != 0) {
      throw new Exception("Data length must be a multiple of 16.");
    }

    int decryptedLength;
    try {
      SecretKey skeySpec = new SecretKeySpec(key, "AES");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);

      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
      decryptedLength = cipher.doFinal(input, inputOffset, length, output, outputOffset);
    } catch(Exception ex) {
      Log.error("Could not decrypt data with AES.", ex);
      decryptedLength = 0;
    }
    return decryptedLength;
  }

  /**
   * Creates a new RSA key.
   */
  public static RSAKey createRsaKey() {
    RSAKey key;

    try {
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
      keyPairGenerator.initialize(2048);
      KeyPair keyPair = keyPairGenerator.genKeyPair();
      PrivateKey privateKey = keyPair.getPrivate();
      PublicKey publicKey = keyPair.getPublic();

      KeyFactory kf = KeyFactory.getInstance("RSA");

      RSAPublicKeySpec publicSpec = kf.getKeySpec(publicKey, RSAPublicKeySpec.class);
      RSAPrivateCrtKeySpec privateSpec = kf.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);

      key = new RSAKey();
      key.setModulus(removePositive(publicSpec.getModulus().toByteArray()));
      key.setPublicExponent(removePositive(publicSpec.getPublicExponent().toByteArray()));
      key.setPrivateExponent(removePositive(privateSpec.getPrivateExponent().toByteArray()));
      key.setPrime1(removePositive(privateSpec.getPrimeP().toByteArray()));
      key.setPrime2(removePositive(privateSpec.getPrimeQ().toByteArray()));
      key.setExponent1(removePositive(privateSpec.getPrimeExponentP().toByteArray()));
      key.setExponent2(removePositive(privateSpec.getPrimeExponentQ().toByteArray()));
      key.setCoefficient(removePositive(privateSpec.getCrtCoefficient().toByteArray()));
    }
    catch (Exception ex) {
      Log.error("Could not generate RSA key.", ex);
      key = null;
    }

    return key;
  }

  private static PrivateKey getPrivateKey(RSAKey key) throws Exception {
    RSAPrivateCrtKeySpec privateSpec = new RSAPrivateCrtKeySpec(
      new BigInteger(addPositive(key.getModulus())),
      new BigInteger(addPositive(key.getPublicExponent())),
      new BigInteger(addPositive(key.getPrivateExponent())),
      new BigInteger(addPositive(key.getPrime1())),
      new BigInteger(addPositive(key.getPrime2())),
      new BigInteger(addPositive(key.getExponent1())),
      new BigInteger(addPositive(key.getExponent2())),
      new BigInteger(addPositive(key.getCoefficient()))
    );

    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePrivate(privateSpec);
  }

  private static PublicKey getPublicKey(RSAKey key) throws Exception {
    RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(
      new BigInteger(addPositive(key.getModulus())),
      new BigInteger(addPositive(key.getPublicExponent()))
    );

    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePublic(publicSpec);
  }

  private static byte[] padHash(
    byte[] hash,
    int paddedLength
  ) {
    int hashLength = hash.length;
    byte[] paddedHash = new byte[paddedLength];

    int index = 0;

    // some implementations remove this leading zero
    NetworkBuffer.writeData8(0, paddedHash, index);
    ++index;

    NetworkBuffer.writeData8(1, paddedHash, index);

    for (int a = 2; a < paddedHash.length - hashLength - 1; ++a) {
      NetworkBuffer.writeData8(255, paddedHash, a);
    }

    NetworkBuffer.writeData8(0, paddedHash, paddedHash.length - hashLength - 1);
    BitAssistant.copy(hash, 0, paddedHash, paddedHash.length - hashLength, hashLength);

    return paddedHash;
  }

  private static boolean verifyPaddedHash(byte[] paddedHash, int hashLength, int paddedLength) {
    boolean result = false;

    int index = 0;

    if (paddedHash.length == paddedLength) {
      if ((NetworkBuffer.readData8(paddedHash, index) & 0xff) != 0) { return result; }
      ++index;
    }
    else if (paddedHash.length != paddedLength - 1) {
      return result;
    }

    if ((NetworkBuffer.readData8(paddedHash, index) & 0xff) != 1) { return result; }
    ++index;

    for (int a = index; a < paddedHash.length - hashLength - 1; ++a) {
      if ((NetworkBuffer.readData8(paddedHash, a) & 0xff) != 255) { return result; }
    }

    if ((NetworkBuffer.readData8(paddedHash,paddedHash.length - hashLength - 1) & 0xff) != 0) { return result; }

    result = true;
    return result;
  }

  private static byte[] addPositive(byte[] value) {
    if (value.length <= 0 || (value[0] & 0x80) != 0) {
      byte[] pos = new byte[value.length + 1];
      pos[0] = 0;
      BitAssistant.copy(value, 0, pos, 1, value.length);
      value = pos;
    }
    return value;
  }

  private static byte[] removePositive(byte[] value) {
    if (value.length % 2 == 1 && value[0] == 0) {
      return BitAssistant.subArray(value, 1);
    }
    else {
      return value;
    }
  }

  /**
   * Signs the specified data with the RSA private key using RSA MD5 SHA1.
   * @param md5sha1 The data to be signed.
   * @param privateKey The RSA private key.
   * @return The signed data.
   */
  public static byte[] signRsaMd5Sha1(
    byte[] md5sha1,
    RSAKey privateKey
  ) {
    byte[] md5sha1Padded = padHash(md5sha1, privateKey.getModulus().length);

    BigInteger input = new BigInteger(addPositive(md5sha1Padded));
    BigInteger output = input.modPow(
      new BigInteger(addPositive(privateKey.getPrivateExponent())),
      new BigInteger(addPositive(privateKey.getModulus()))
    );

    return removePositive(output.toByteArray());
  }

  /**
   * Verifies the specified data with the RSA public key using RSA MD5 SHA1.
   * @param md5sha1 The data to be verified.
   * @param signature The expected signature.
   * @param publicKey The RSA public key.
   * @return Whether or not the data is verified successfully.
   */
  public static boolean verifyRsaMd5Sha1(
    byte[] md5sha1,
    byte[] signature,
    RSAKey publicKey
  ) {
    BigInteger input = new BigInteger(addPositive(signature));
    BigInteger output = input.modPow(
      new BigInteger(addPositive(publicKey.getPublicExponent())),
      new BigInteger(addPositive(publicKey.getModulus()))
    );
    byte[] md5sha1Padded = removePositive(output.toByteArray());
    if (md5sha1Padded.length < md5sha1.length || !BitAssistant.sequencesAreEqual(
      md5sha1,
      0,
      md5sha1Padded,
      md5sha1Padded.length - md5sha1.length,
      md5sha1.length)
    ) {
      return false;
    }
    return verifyPaddedHash(
      md5sha1Padded,
      md5sha1.length,
      publicKey.getModulus().length
    );
  }

  /**
   * Signs the specified data with the RSA private key using RSA SHA1.
   * @param sha1 The data to be signed.
   * @param privateKey The RSA private key.
   * @return The signed data.
   */
  public static byte[] signRsaSha1(
    byte[] sha1,
    RSAKey privateKey
  ) {
    byte[] result;
    try {
      PrivateKey pk = getPrivateKey(privateKey);
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initSign(pk);
      sig.update(sha1);
      result = sig.sign();
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  /**
   * Verifies the specified data with the RSA public key using RSA SHA1.
   * @param sha1 The data to be verified.
   * @param signature The expected signature.
   * @param publicKey The RSA public key.
   * @return Whether or not the data is verified successfully.
   */
  public static boolean verifyRsaSha1(
    byte[] sha1,
    byte[] signature,
    RSAKey publicKey
  ) {
    boolean result = false;
    try {
      PublicKey pk = getPublicKey(publicKey);
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(pk);
      sig.update(sha1);
      result = sig.verify(signature);
    }
    catch (Exception e) {
      // do nothing
    }

    return result;
  }

  /**
   * Signs the specified data with the RSA private key using RSA SHA256.
   * @param sha256 The data to be signed.
   * @param privateKey The RSA private key.
   * @return The signed data.
   */
  public static byte[] signRsaSha256(
    byte[] sha256,
    RSAKey privateKey
  ) {
    byte[] result;
    try {
      PrivateKey pk = getPrivateKey(privateKey);
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initSign(pk);
      sig.update(sha256);
      result = sig.sign();
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  /**
   * Verifies the specified data with the RSA public key using RSA SHA256.
   * @param sha256 The data to be verified.
   * @param signature The expected signature.
   * @param publicKey The RSA public key.
   * @return Whether or not the data is verified successfully.
   */
  public static boolean verifyRsaSha256(
    byte[] sha256,
    byte[] signature,
    RSAKey publicKey
  ) {
    boolean result = false;
    try {
      PublicKey pk = getPublicKey(publicKey);
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(pk);
      sig.update(sha256);
      result = sig.verify(signature);
    }
    catch (Exception e) {
      // do nothing
    }

    return result;
  }

  public static byte[] encryptRsa(
    byte[] data,
    RSAKey publicKey
  ) {
    byte[] result;
    try {
      PublicKey pk = getPublicKey(publicKey);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, pk);
      result = cipher.doFinal(data);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  public static byte[] decryptRsa(
    byte[] data,
    RSAKey privateKey
  ) {
    byte[] result;
    try {
      PrivateKey pk = getPrivateKey(privateKey);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, pk);
      result = cipher.doFinal(data);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  /**
   * Gets the MD5 hash of the specified string.
   * @param s The string to be hashed.
   * @return The MD5 hash.
   */
  public static byte[] getMd5Hash(String s) {
    return getMd5Hash(Encoding.getUTF8().getBytes(s));
  }

  /**
   * Gets the MD5 hash of the specified buffer.
   * @param b The buffer to be hashed.
   * @return The MD5 hash.
   */
  public static byte[] getMd5Hash(byte[] b) {
    byte[] result;
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      result = md5.digest(b);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  /**
   * Gets the SHA1 hash of the specified string.
   * @param s The string to be hashed.
   * @return The SHA1 hash.
   */
  public static byte[] getSha1Hash(String s) {
    return getSha1Hash(Encoding.getUTF8().getBytes(s));
  }

  /**
   * Gets the SHA1 hash of the specified buffer.
   * @param b The buffer to be hashed.
   * @return The SHA1 hash.
   */
  public static byte[] getSha1Hash(byte[] b) {
    byte[] result;
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      result = sha1.digest(b);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  /**
   * Gets the MD5 SHA1 hash of the specified string.
   * @param s The string to be hashed.
   * @return The MD5 SHA1 hash.
   */
  public static byte[] getMd5Sha1Hash(String s) {
    return getMd5Sha1Hash(Encoding.getUTF8().getBytes(s));
  }

  /**
   * Gets the MD5 SHA1 hash of the specified buffer.
   * @param b The buffer to be hashed.
   * @return The MD5 SHA1 hash.
   */
  public static byte[] getMd5Sha1Hash(byte[] b) {
    byte[] md5 = getMd5Hash(b);
    byte[] sha1 = getSha1Hash(b);
    byte[] hash = new byte[36];
    BitAssistant.copy(md5, 0, hash, 0, 16);
    BitAssistant.copy(sha1, 0, hash, 16, 20);
    return hash;
  }

  /**
   * Gets the SHA256 hash of the specified string.
   * @param s The string to be hashed.
   * @return The SHA256 hash.
   */
  public static byte[] getSha256Hash(String s) {
    return getSha256Hash(Encoding.getUTF8().getBytes(s));
  }

  /**
   * Gets the SHA256 hash of the specified buffer.
   * @param b The buffer to be hashed.
   * @return The SHA256 hash.
   */
  public static byte[] getSha256Hash(byte[] b) {
    byte[] result;
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      result = sha256.digest(b);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  public static byte[] getHmacMd5(byte[] key, byte[] buffer) {
    byte[] result;
    try {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(key, "HmacMD5"));
      result = mac.doFinal(buffer);
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }

  public static byte[] getHmacSha1(byte[] key, byte[] buffer, int offset, int length) {
    byte[] result;
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      mac.update(buffer, offset, length);
      result = mac.doFinal();
    }
    catch (Exception e) {
      result = new byte[0];
    }

    return result;
  }
}
