/*
 * Writes and reads a receiver report: the reporter's SSRC, then one 24-byte report block per
 * source. The header count carries the block count, and parsing reads that many blocks after the
 * first 4 bytes.
 */
package fm.icelink;

/**
 * An RTCP receiver report (packet type 201).
 */
public class RTCPRrPacket extends RTCPReportPacket {

	public RTCPRrPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 201;
	}

	protected int getHeaderCount() {
		return getReportBlocks() == null ? 0 : getReportBlocks().length;
	}

	protected byte[] getPayloadBytes() {
		byte[] blocks = RTCPReportBlock.getBytes(getReportBlocks());
		byte[] data = new byte[4 + blocks.length];
		RTPPacket.writeInt(data, 0, getSynchronizationSource());
		System.arraycopy(blocks, 0, data, 4, blocks.length);
		return data;
	}

	/**
	 * Throws if the SSRC is missing; RTCPReportBlock.parseBytes throws if the blocks run past the
	 * payload.
	 */
	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		if (payload.length < 4) {
			throw new Exception("RTCP receiver report is too short.");
		}
		setSynchronizationSource(RTPPacket.readInt(payload, 0));
		setReportBlocks(RTCPReportBlock.parseBytes(payload, 4, count));
	}
}
