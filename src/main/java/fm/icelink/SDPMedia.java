package fm.icelink;

/**
 * "m=media port protocol formats": a media line (RFC 4566 5.14). SDPRtpAvpMedia and
 * SDPSctpMedia are the RTP and DTLS/SCTP kinds; an instance of this class itself holds any other.
 */
public class SDPMedia {

	private String _mediaType;
	private int _transportPort;
	private String _transportProtocol;
	private String _formatDescription;

	public SDPMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription) {
		_mediaType = mediaType;
		_transportPort = transportPort;
		_transportProtocol = transportProtocol;
		_formatDescription = formatDescription;
	}

	static SDPMedia parse(String value) {
		String[] parts = value.split(" ", 4);
		String mediaType = parts[0];
		// A port count ("49170/2") is not kept.
		int port = Integer.parseInt(parts[1].split("/")[0]);
		String protocol = parts[2];
		String formats = parts.length > 3 ? parts[3] : "";
		if (protocol.indexOf("SCTP") >= 0) {
			return new SDPSctpMedia(mediaType, port, protocol, formats);
		}
		if (protocol.indexOf("RTP/") >= 0) {
			String[] tokens = formats.length() == 0 ? new String[0] : formats.split(" ");
			int[] payloadTypes = new int[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				payloadTypes[i] = Integer.parseInt(tokens[i]);
			}
			return new SDPRtpAvpMedia(mediaType, port, protocol, payloadTypes);
		}
		return new SDPMedia(mediaType, port, protocol, formats);
	}

	public String toString() {
		return "m=" + getMediaType() + " " + getTransportPort() + " " + getTransportProtocol() + " " + getFormatDescription();
	}

	/**
	 * Gets the format list: payload types for RTP, the SCTP port or application protocol for
	 * SCTP.
	 */
	public String getFormatDescription() {
		return _formatDescription;
	}

	public String getMediaType() {
		return _mediaType;
	}

	public int getTransportPort() {
		return _transportPort;
	}

	public void setTransportPort(int value) {
		_transportPort = value;
	}

	public String getTransportProtocol() {
		return _transportProtocol;
	}
}
