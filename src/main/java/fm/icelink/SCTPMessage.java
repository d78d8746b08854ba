package fm.icelink;

/**
 * A user message sent or received over SCTP, with its payload protocol identifier and whether it
 * may be delivered out of order.
 */
public class SCTPMessage {

	private byte[] _payload;
	private long _payloadType;
	private boolean _unordered;

	public SCTPMessage(byte[] payload) {
		_payload = payload;
	}

	public byte[] getPayload() {
		return _payload;
	}

	/**
	 * Gets the payload protocol identifier.
	 */
	public long getPayloadType() {
		return _payloadType;
	}

	public void setPayloadType(long value) {
		_payloadType = value;
	}

	public boolean getUnordered() {
		return _unordered;
	}

	public void setUnordered(boolean value) {
		_unordered = value;
	}
}
