/*
 * Holds an ICE username fragment and generates the random strings used for both fragments and
 * passwords.
 */
package fm.icelink;

import fm.LockedRandomizer;

/**
 * "a=ice-ufrag:...": the ICE username fragment (RFC 5245 15.4).
 */
public class SDPIceUfragAttribute extends SDPAttribute {

	/**
	 * 64 characters, so each pick from LockedRandomizer.next(64) adds at most 6 bits: 48 for an
	 * 8-character fragment and 144 for a 24-character password.
	 */
	static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private String _ufrag;

	public SDPIceUfragAttribute(String ufrag) {
		super("ice-ufrag", null);
		_ufrag = ufrag;
	}

	public String getValue() {
		return getUfrag();
	}

	public String getUfrag() {
		return _ufrag;
	}

	/**
	 * Generates a random username fragment of 8 ICE characters.
	 */
	public static String generateUfrag() {
		return generate(8);
	}

	static String generate(int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(ICE_CHARS.charAt(LockedRandomizer.next(ICE_CHARS.length())));
		}
		return builder.toString();
	}
}
