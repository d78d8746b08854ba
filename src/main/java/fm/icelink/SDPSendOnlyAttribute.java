package fm.icelink;

/**
 * "a=sendonly": The stream only sends.
 */
public class SDPSendOnlyAttribute extends SDPAttribute {

	public SDPSendOnlyAttribute() {
		super("sendonly", null);
	}
}
