package fm.icelink;

/**
 * "a=max-message-size:bytes": the largest SCTP message the endpoint accepts (RFC 8841).
 */
public class SDPSctpMaxMessageSizeAttribute extends SDPAttribute {

	private long _maxMessageSize;

	public SDPSctpMaxMessageSizeAttribute(long maxMessageSize) {
		super("max-message-size", null);
		_maxMessageSize = maxMessageSize;
	}

	public String getValue() {
		return String.valueOf(getMaxMessageSize());
	}

	public long getMaxMessageSize() {
		return _maxMessageSize;
	}
}
