package fm.icelink;

/**
 * A gap ack block of a SACK: TSNs from cumulative TSN ACK + start to cumulative TSN ACK + end
 * were received.
 */
class SCTPGapAckBlock {

	private int _gapAckBlockStart;
	private int _gapAckBlockEnd;

	public SCTPGapAckBlock(int gapAckBlockStart, int gapAckBlockEnd) {
		_gapAckBlockStart = gapAckBlockStart;
		_gapAckBlockEnd = gapAckBlockEnd;
	}

	public int getGapAckBlockEnd() {
		return _gapAckBlockEnd;
	}

	public void setGapAckBlockEnd(int value) {
		_gapAckBlockEnd = value;
	}

	public int getGapAckBlockStart() {
		return _gapAckBlockStart;
	}
}
