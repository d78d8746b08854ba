/*
 * Writes and reads a sender report: 24 bytes of sender information, then 24-byte report blocks
 * whose number is carried in the header count field. The 64-bit NTP timestamp is split over two
 * 32-bit words.
 */
package fm.icelink;

/**
 * An RTCP sender report (packet type 200).
 */
public class RTCPSrPacket extends RTCPReportPacket {

	private long _ntpTimestamp;
	private long _rtpTimestamp;
	private long _packetCount;
	private long _octetCount;

	public RTCPSrPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 200;
	}

	/**
	 * A null block array is written as a count of 0 and adds no bytes.
	 */
	protected int getHeaderCount() {
		return getReportBlocks() == null ? 0 : getReportBlocks().length;
	}

	protected byte[] getPayloadBytes() {
		byte[] blocks = RTCPReportBlock.getBytes(getReportBlocks());
		// Fixed part: SSRC, NTP seconds, NTP fraction, RTP timestamp, packet count and octet
		// count. For example, 2 blocks give a 24 + 48 = 72-byte payload, written by the base class
		// as a length of 18 words.
		byte[] data = new byte[24 + blocks.length];
		RTPPacket.writeInt(data, 0, getSynchronizationSource());
		// The seconds half goes at offset 4 and the fraction half at offset 8.
		RTPPacket.writeInt(data, 4, getNTPTimestamp() >>> 32);
		RTPPacket.writeInt(data, 8, getNTPTimestamp());
		RTPPacket.writeInt(data, 12, getRTPTimestamp());
		RTPPacket.writeInt(data, 16, getPacketCount());
		RTPPacket.writeInt(data, 20, getOctetCount());
		System.arraycopy(blocks, 0, data, 24, blocks.length);
		return data;
	}

	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		// Below 24 bytes the sender information is incomplete; past it, the block parser checks
		// that count blocks fit.
		if (payload.length < 24) {
			throw new Exception("RTCP sender report is too short.");
		}
		setSynchronizationSource(RTPPacket.readInt(payload, 0));
		// Shifts the seconds word back into the upper 32 bits and joins it with the fraction word.
		setNTPTimestamp((RTPPacket.readInt(payload, 4) << 32) | RTPPacket.readInt(payload, 8));
		setRTPTimestamp(RTPPacket.readInt(payload, 12));
		setPacketCount(RTPPacket.readInt(payload, 16));
		setOctetCount(RTPPacket.readInt(payload, 20));
		setReportBlocks(RTCPReportBlock.parseBytes(payload, 24, count));
	}

	/**
	 * Gets the 64-bit NTP timestamp (seconds since 1900 in the upper 32 bits, fraction below).
	 */
	public long getNTPTimestamp() {
		return _ntpTimestamp;
	}

	public void setNTPTimestamp(long value) {
		_ntpTimestamp = value;
	}

	public long getOctetCount() {
		return _octetCount;
	}

	public void setOctetCount(long value) {
		_octetCount = value;
	}

	public long getPacketCount() {
		return _packetCount;
	}

	public void setPacketCount(long value) {
		_packetCount = value;
	}

	public long getRTPTimestamp() {
		return _rtpTimestamp;
	}

	public void setRTPTimestamp(long value) {
		_rtpTimestamp = value;
	}
}
