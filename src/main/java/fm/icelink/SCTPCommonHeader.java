package fm.icelink;

/**
 * The common header of an SCTP packet: source and destination port and the verification tag.
 * The checksum is written and checked by SCTPPacket.
 */
class SCTPCommonHeader {

	private int _sourcePort;
	private int _destinationPort;
	private long _verificationTag;

	public SCTPCommonHeader(int sourcePort, int destinationPort, long verificationTag) {
		_sourcePort = sourcePort;
		_destinationPort = destinationPort;
		_verificationTag = verificationTag;
	}

	public int getDestinationPort() {
		return _destinationPort;
	}

	public int getSourcePort() {
		return _sourcePort;
	}

	public long getVerificationTag() {
		return _verificationTag;
	}
}
