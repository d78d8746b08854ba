package fm.icelink;

/**
 * Media types of SDP media lines.
 */
public class SDPMediaType {

	public static String getApplication() {
		return "application";
	}
}
