package fm.icelink;

/**
 * "a=sendrecv": The stream sends and receives.
 */
public class SDPSendReceiveAttribute extends SDPAttribute {

	public SDPSendReceiveAttribute() {
		super("sendrecv", null);
	}
}
