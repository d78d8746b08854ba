package fm.icelink;

/**
 * An SDP attribute line, "a=name" or "a=name:value" (RFC 4566 5.13). The subclasses are the
 * attributes this library reads and writes; an instance of this class itself holds any other
 * attribute as it was.
 */
public class SDPAttribute {

	private String _name;
	private String _value;

	SDPAttribute(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Gets the text after the colon, or null for a flag attribute.
	 */
	public String getValue() {
		return _value;
	}

	public String toString() {
		String value = getValue();
		return value == null ? "a=" + getName() : "a=" + getName() + ":" + value;
	}

	/**
	 * Parses an attribute line, with or without the "a=" prefix and line break.
	 */
	public static SDPAttribute parse(String text) throws Exception {
		text = text.trim();
		if (text.startsWith("a=")) {
			text = text.substring(2);
		}
		int colon = text.indexOf(':');
		String name = colon < 0 ? text : text.substring(0, colon);
		String value = colon < 0 ? null : text.substring(colon + 1);
		String[] parts = value == null ? new String[0] : value.split(" ");
		try {
			if (name.equals("candidate")) return SDPCandidateAttribute.fromParts(parts);
			if (name.equals("ice-ufrag")) return new SDPIceUfragAttribute(value);
			if (name.equals("ice-pwd")) return new SDPIcePasswordAttribute(value);
			if (name.equals("fingerprint")) return new SDPFingerprintAttribute(parts[0], parts[1]);
			if (name.equals("setup")) return new SDPSetupAttribute(value);
			if (name.equals("crypto")) return SDPCryptoAttribute.fromParts(parts);
			if (name.equals("rtpmap")) return SDPRtpMapAttribute.fromParts(parts);
			if (name.equals("fmtp")) return new SDPFormatParametersAttribute(parts[0], value.substring(parts[0].length()).trim());
			if (name.equals("rtcp-fb")) return new SDPRtcpFeedbackAttribute(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
			if (name.equals("rtcp")) return new SDPRtcpAttribute(Integer.parseInt(parts[0]), parts.length > 3 ? parts[3] : null);
			if (name.equals("rtcp-mux")) return new SDPRtcpMuxAttribute();
			if (name.equals("ssrc")) return SDPSsrcAttribute.fromValue(value);
			if (name.equals("sctpmap")) return new SDPSctpMapAttribute(Integer.parseInt(parts[0]), parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
			if (name.equals("sctp-port")) return new SDPSctpPortAttribute(Integer.parseInt(parts[0]));
			if (name.equals("max-message-size")) return new SDPSctpMaxMessageSizeAttribute(Long.parseLong(parts[0]));
			if (name.equals("sendrecv")) return new SDPSendReceiveAttribute();
			if (name.equals("sendonly")) return new SDPSendOnlyAttribute();
			if (name.equals("recvonly")) return new SDPReceiveOnlyAttribute();
			if (name.equals("inactive")) return new SDPInactiveAttribute();
		}
		catch (RuntimeException ex) {
			throw new Exception("Could not parse SDP attribute '" + text + "'.", ex);
		}
		return new SDPAttribute(name, value);
	}
}
