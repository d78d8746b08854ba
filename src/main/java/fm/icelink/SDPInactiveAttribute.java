package fm.icelink;

/**
 * "a=inactive": The stream neither sends nor receives.
 */
public class SDPInactiveAttribute extends SDPAttribute {

	public SDPInactiveAttribute() {
		super("inactive", null);
	}
}
