package fm.icelink;

/**
 * "a=ice-pwd:...": the ICE password (RFC 5245 15.4).
 */
public class SDPIcePasswordAttribute extends SDPAttribute {

	private String _password;

	public SDPIcePasswordAttribute(String password) {
		super("ice-pwd", null);
		_password = password;
	}

	public String getValue() {
		return getPassword();
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Generates a random password of 24 ICE characters for a username fragment. The password
	 * does not depend on the fragment.
	 */
	public static String generatePassword(String ufrag) {
		return SDPIceUfragAttribute.generate(24);
	}
}
