package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

/**
 * An SCTP DATA chunk: a piece of a user message with its TSN, stream, stream sequence number
 * and payload protocol identifier. The flags mark unordered delivery (U) and the beginning (B)
 * and end (E) of the message. The sender also keeps its transmission state here.
 */
class SCTPDataChunk extends SCTPChunk {

	private boolean _unordered;
	private boolean _beginning;
	private boolean _ending;
	private long _tsn;
	private int _streamIdentifier;
	private int _streamSequenceNumber;
	private long _payloadProtocolIdentifier;
	private byte[] _userData;
	private boolean _acked;
	private boolean _raised;
	private SendSCTPArgs _sendArgs;
	private int _transmissionTime = -1;

	public SCTPDataChunk(boolean unordered, boolean beginning, boolean ending, long tsn, int streamIdentifier, int streamSequenceNumber, long payloadProtocolIdentifier, byte[] userData) {
		_unordered = unordered;
		_beginning = beginning;
		_ending = ending;
		_tsn = tsn;
		_streamIdentifier = streamIdentifier;
		_streamSequenceNumber = streamSequenceNumber;
		_payloadProtocolIdentifier = payloadProtocolIdentifier;
		_userData = userData;
	}

	public byte getType() {
		return SCTPChunkType.getData();
	}

	public byte[] getBytes() {
		ByteCollection value = new ByteCollection();
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getTSN()));
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getStreamIdentifier()));
		value.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getStreamSequenceNumber()));
		value.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getPayloadProtocolIdentifier()));
		value.addRange(getUserData());
		int flags = (getUnordered() ? 4 : 0) | (getBeginning() ? 2 : 0) | (getEnding() ? 1 : 0);
		return SCTPChunk.getBytes(getType(), flags, value.toArray());
	}

	public static SCTPDataChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		if (data.length < 16) {
			offsetPlus.setValue(0);
			return null;
		}
		int flags = data[1];
		offsetPlus.setValue(data.length);
		return new SCTPDataChunk((flags & 4) != 0, (flags & 2) != 0, (flags & 1) != 0,
			BitAssistant.toLongFromIntegerNetwork(data, 4),
			BitAssistant.toIntegerFromShortNetwork(data, 8),
			BitAssistant.toIntegerFromShortNetwork(data, 10),
			BitAssistant.toLongFromIntegerNetwork(data, 12),
			BitAssistant.subArray(data, 16));
	}

	public boolean getAcked() {
		return _acked;
	}

	public void setAcked(boolean value) {
		_acked = value;
	}

	public boolean getBeginning() {
		return _beginning;
	}

	public boolean getEnding() {
		return _ending;
	}

	public long getPayloadProtocolIdentifier() {
		return _payloadProtocolIdentifier;
	}

	/**
	 * Whether the receiver has passed this chunk's message up.
	 */
	public boolean getRaised() {
		return _raised;
	}

	public void setRaised(boolean value) {
		_raised = value;
	}

	public int getStreamIdentifier() {
		return _streamIdentifier;
	}

	public int getStreamSequenceNumber() {
		return _streamSequenceNumber;
	}

	/**
	 * Gets when the chunk was last sent (SCTPAuxilary milliseconds), or -1 if never.
	 */
	public int getTransmissionTime() {
		return _transmissionTime;
	}

	public void setTransmissionTime(int value) {
		_transmissionTime = value;
	}

	public long getTSN() {
		return _tsn;
	}

	public boolean getUnordered() {
		return _unordered;
	}

	public byte[] getUserData() {
		return _userData;
	}

	/**
	 * The send whose message this chunk carries; the chunk that ends the message reports its
	 * delivery.
	 */
	public SendSCTPArgs getSendArgs() {
		return _sendArgs;
	}

	public void setSendArgs(SendSCTPArgs value) {
		_sendArgs = value;
	}
}
