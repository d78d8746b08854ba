package fm.icelink;

/**
 * An SCTP media line (DTLS/SCTP), whose format is the SCTP port.
 */
public class SDPSctpMedia extends SDPMedia {

	public SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription) {
		super(mediaType, transportPort, transportProtocol, formatDescription);
	}

	public static String getDtlsSctpTransportProtocol() {
		return "DTLS/SCTP";
	}
}
