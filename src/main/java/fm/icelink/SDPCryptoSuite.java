package fm.icelink;

/**
 * The SDES crypto suite names (RFC 4568 6.2) and the encryption modes they stand for.
 */
public class SDPCryptoSuite {

	public static String getAESCM128HMACSHA180() {
		return "AES_CM_128_HMAC_SHA1_80";
	}

	public static String getAESCM128HMACSHA132() {
		return "AES_CM_128_HMAC_SHA1_32";
	}

	public static String getNULLHMACSHA180() {
		return "NULL_HMAC_SHA1_80";
	}

	public static String getNULLHMACSHA132() {
		return "NULL_HMAC_SHA1_32";
	}

	/**
	 * Gets the suite of an encryption mode, or null for a mode without one (Null).
	 */
	public static String getCryptoSuite(EncryptionMode encryptionMode) {
		if (encryptionMode == EncryptionMode.Default) return getAESCM128HMACSHA180();
		if (encryptionMode == EncryptionMode.Aes128Weak) return getAESCM128HMACSHA132();
		if (encryptionMode == EncryptionMode.NullStrong) return getNULLHMACSHA180();
		if (encryptionMode == EncryptionMode.NullWeak) return getNULLHMACSHA132();
		return null;
	}

	/**
	 * Gets the encryption mode of a suite, or null for an unknown suite.
	 */
	public static EncryptionMode getEncryptionMode(String cryptoSuite) {
		for (EncryptionMode mode : EncryptionMode.values()) {
			if (getCryptoSuite(mode) != null && getCryptoSuite(mode).equals(cryptoSuite)) {
				return mode;
			}
		}
		return null;
	}
}
