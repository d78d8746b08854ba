package fm.icelink;

/**
 * "a=setup:...": active, passive or actpass (RFC 4145); see SDPSetup.
 */
public class SDPSetupAttribute extends SDPAttribute {

	private String _setup;

	public SDPSetupAttribute(String setup) {
		super("setup", null);
		_setup = setup;
	}

	public String getValue() {
		return getSetup();
	}

	public String getSetup() {
		return _setup;
	}
}
