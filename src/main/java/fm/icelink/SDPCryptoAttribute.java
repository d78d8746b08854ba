package fm.icelink;

import java.util.Arrays;
import java.util.Base64;

/**
 * "a=crypto:tag suite inline:key||salt": an SDES master key and salt, base64 encoded
 * (RFC 4568). Only the first key parameter is read; its lifetime and MKI are dropped.
 */
public class SDPCryptoAttribute extends SDPAttribute {

	private static final int KEY_LENGTH = 16;

	private int _tag;
	private String _cryptoSuite;
	private byte[] _key;
	private byte[] _salt;

	public SDPCryptoAttribute(int tag, String cryptoSuite) {
		super("crypto", null);
		_tag = tag;
		_cryptoSuite = cryptoSuite;
	}

	static SDPCryptoAttribute fromParts(String[] parts) {
		SDPCryptoAttribute attribute = new SDPCryptoAttribute(Integer.parseInt(parts[0]), parts[1]);
		String keyParameter = parts[2];
		if (!keyParameter.startsWith("inline:")) {
			throw new IllegalArgumentException("Crypto key method must be inline.");
		}
		int bar = keyParameter.indexOf('|');
		byte[] keySalt = Base64.getDecoder().decode(keyParameter.substring(7, bar < 0 ? keyParameter.length() : bar));
		return attribute.setKeySalt(Arrays.copyOf(keySalt, KEY_LENGTH), Arrays.copyOfRange(keySalt, KEY_LENGTH, keySalt.length));
	}

	public String getValue() {
		byte[] keySalt = new byte[_key.length + _salt.length];
		System.arraycopy(_key, 0, keySalt, 0, _key.length);
		System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
		return getTag() + " " + getCryptoSuite() + " inline:" + Base64.getEncoder().encodeToString(keySalt);
	}

	public String getCryptoSuite() {
		return _cryptoSuite;
	}

	public byte[] getKey() {
		return _key;
	}

	public byte[] getSalt() {
		return _salt;
	}

	/**
	 * Sets the master key and salt and returns this attribute.
	 */
	public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt) {
		_key = key;
		_salt = salt;
		return this;
	}

	public int getTag() {
		return _tag;
	}

	public void setTag(int value) {
		_tag = value;
	}
}
