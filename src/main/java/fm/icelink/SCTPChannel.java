package fm.icelink;

/**
 * One SCTP stream: the stream sequence number of its next ordered message.
 */
class SCTPChannel {

	private int _nextSSN;

	public int getNextSSN() {
		return _nextSSN;
	}

	public void setNextSSN(int value) {
		_nextSSN = value;
	}
}
