package fm.icelink;

/**
 * "a=recvonly": The stream only receives.
 */
public class SDPReceiveOnlyAttribute extends SDPAttribute {

	public SDPReceiveOnlyAttribute() {
		super("recvonly", null);
	}
}
