package fm.icelink;

/**
 * A reception report block of an RTCP sender or receiver report (24 bytes). The fields start at
 * -1, meaning not set yet; ICEMediaStream fills those before it sends a report.
 */
public class RTCPReportBlock {

	private long _synchronizationSource;
	private short _fractionLost = -1;
	private int _cumulativeNumberOfPacketsLost = -1;
	private long _extendedHighestSequenceNumberReceived = -1;
	private long _interarrivalJitter = -1;
	private long _lastSenderReportTimestamp = -1;
	private long _delaySinceLastSenderReport = -1;

	/**
	 * Gets the wire bytes of this block.
	 */
	public byte[] getBytes() {
		byte[] data = new byte[24];
		RTPPacket.writeInt(data, 0, getSynchronizationSource());
		// The cumulative loss is a signed 24-bit value after the 8-bit fraction.
		RTPPacket.writeInt(data, 4, ((getFractionLost() & 0xFFL) << 24) | (getCumulativeNumberOfPacketsLost() & 0xFFFFFFL));
		RTPPacket.writeInt(data, 8, getExtendedHighestSequenceNumberReceived());
		RTPPacket.writeInt(data, 12, getInterarrivalJitter());
		RTPPacket.writeInt(data, 16, getLastSenderReportTimestamp());
		RTPPacket.writeInt(data, 20, getDelaySinceLastSenderReport());
		return data;
	}

	/**
	 * Parses a block from 24 bytes at an offset.
	 */
	public static RTCPReportBlock parseBytes(byte[] data, int offset) {
		RTCPReportBlock block = new RTCPReportBlock();
		block.setSynchronizationSource(RTPPacket.readInt(data, offset));
		block.setFractionLost((short)(data[offset + 4] & 0xFF));
		// Sign-extends the 24-bit cumulative loss.
		block.setCumulativeNumberOfPacketsLost(((int)RTPPacket.readInt(data, offset + 4) << 8) >> 8);
		block.setExtendedHighestSequenceNumberReceived(RTPPacket.readInt(data, offset + 8));
		block.setInterarrivalJitter(RTPPacket.readInt(data, offset + 12));
		block.setLastSenderReportTimestamp(RTPPacket.readInt(data, offset + 16));
		block.setDelaySinceLastSenderReport(RTPPacket.readInt(data, offset + 20));
		return block;
	}

	static byte[] getBytes(RTCPReportBlock[] blocks) {
		int count = blocks == null ? 0 : blocks.length;
		byte[] data = new byte[24 * count];
		for (int i = 0; i < count; i++) {
			System.arraycopy(blocks[i].getBytes(), 0, data, 24 * i, 24);
		}
		return data;
	}

	static RTCPReportBlock[] parseBytes(byte[] data, int offset, int count) throws Exception {
		if (offset + 24 * count > data.length) {
			throw new Exception("RTCP report blocks run past the packet.");
		}
		RTCPReportBlock[] blocks = new RTCPReportBlock[count];
		for (int i = 0; i < count; i++) {
			blocks[i] = parseBytes(data, offset + 24 * i);
		}
		return blocks;
	}

	public int getCumulativeNumberOfPacketsLost() {
		return _cumulativeNumberOfPacketsLost;
	}

	public void setCumulativeNumberOfPacketsLost(int value) {
		_cumulativeNumberOfPacketsLost = value;
	}

	/**
	 * Gets the delay since the last sender report, in units of 1/65536 second.
	 */
	public long getDelaySinceLastSenderReport() {
		return _delaySinceLastSenderReport;
	}

	public void setDelaySinceLastSenderReport(long value) {
		_delaySinceLastSenderReport = value;
	}

	public long getExtendedHighestSequenceNumberReceived() {
		return _extendedHighestSequenceNumberReceived;
	}

	public void setExtendedHighestSequenceNumberReceived(long value) {
		_extendedHighestSequenceNumberReceived = value;
	}

	/**
	 * Gets the fraction lost, an 8-bit fixed-point value (lost / expected * 256).
	 */
	public short getFractionLost() {
		return _fractionLost;
	}

	public void setFractionLost(short value) {
		_fractionLost = value;
	}

	public long getInterarrivalJitter() {
		return _interarrivalJitter;
	}

	public void setInterarrivalJitter(long value) {
		_interarrivalJitter = value;
	}

	/**
	 * Gets the middle 32 bits of the NTP timestamp of the last sender report received.
	 */
	public long getLastSenderReportTimestamp() {
		return _lastSenderReportTimestamp;
	}

	public void setLastSenderReportTimestamp(long value) {
		_lastSenderReportTimestamp = value;
	}

	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}
}
