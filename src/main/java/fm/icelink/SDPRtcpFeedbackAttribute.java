package fm.icelink;

/**
 * "a=rtcp-fb:payload-type type [subtype]": an RTCP feedback message the receiver understands
 * for a payload type, or "*" for all (RFC 4585 4.2).
 */
public class SDPRtcpFeedbackAttribute extends SDPAttribute {

	private String _payloadType;
	private String _type;
	private String _subtype;

	public SDPRtcpFeedbackAttribute(int payloadType, String type) {
		this(String.valueOf(payloadType), type, null);
	}

	public SDPRtcpFeedbackAttribute(int payloadType, String type, String subtype) {
		this(String.valueOf(payloadType), type, subtype);
	}

	SDPRtcpFeedbackAttribute(String payloadType, String type, String subtype) {
		super("rtcp-fb", null);
		_payloadType = payloadType;
		_type = type;
		_subtype = subtype;
	}

	public String getValue() {
		return _subtype == null ? _payloadType + " " + _type : _payloadType + " " + _type + " " + _subtype;
	}
}
