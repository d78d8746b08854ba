/*
 * Holds the hash function name and fingerprint text of a DTLS fingerprint line and writes them
 * back with one space between them.
 */
package fm.icelink;

/**
 * "a=fingerprint:hash-function fingerprint": the hash of the DTLS certificate (RFC 4572).
 */
public class SDPFingerprintAttribute extends SDPAttribute {

	private String _hashFunction;
	private String _fingerprint;

	public SDPFingerprintAttribute(String hashFunction, String fingerprint) {
		super("fingerprint", null);
		_hashFunction = hashFunction;
		_fingerprint = fingerprint;
	}

	public String getValue() {
		return getHashFunction() + " " + getFingerprint();
	}

	public String getFingerprint() {
		return _fingerprint;
	}

	public String getHashFunction() {
		return _hashFunction;
	}
}
