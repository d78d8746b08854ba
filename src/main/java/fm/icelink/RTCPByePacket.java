/*
 * Writes and reads a goodbye payload. The header count holds the number of 32-bit sources, and an
 * optional reason follows as a length byte, UTF-8 text and zero padding.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * An RTCP goodbye (packet type 203): the sources that leave and an optional reason.
 */
public class RTCPByePacket extends RTCPPacket {

	/**
	 * Never null: the setter replaces null with an empty array, and parsing starts from an empty
	 * array passed by RTCPPacket.create.
	 */
	private long[] _synchronizationAndContributingSources;
	private String _reasonForLeaving;

	public RTCPByePacket(long[] synchronizationAndContributingSources) {
		super();
		setSynchronizationAndContributingSources(synchronizationAndContributingSources);
	}

	protected int getHeaderPacketType() {
		return 203;
	}

	protected int getHeaderCount() {
		return getSynchronizationAndContributingSources().length;
	}

	protected byte[] getPayloadBytes() throws Exception {
		long[] sources = getSynchronizationAndContributingSources();
		byte[] reason = getReasonForLeaving() == null ? new byte[0] : getReasonForLeaving().getBytes(StandardCharsets.UTF_8);
		// The reason length must fit in its single length byte.
		if (reason.length > 255) {
			throw new Exception("Cannot serialize an RTCP goodbye reason with more than 255 bytes.");
		}
		// Length byte plus text, rounded up to 32 bits: a 3-byte reason takes (1 + 3 + 3) / 4 * 4
		// = 4 bytes, and a 4-byte reason takes 8. An empty or null reason adds no length byte at
		// all.
		int reasonLength = reason.length == 0 ? 0 : (1 + reason.length + 3) / 4 * 4;
		byte[] data = new byte[4 * sources.length + reasonLength];
		for (int i = 0; i < sources.length; i++) {
			RTPPacket.writeInt(data, 4 * i, sources[i]);
		}
		if (reason.length > 0) {
			data[4 * sources.length] = (byte)reason.length;
			System.arraycopy(reason, 0, data, 4 * sources.length + 1, reason.length);
		}
		return data;
	}

	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		// The header count says how many 4-byte sources come first.
		if (4 * count > payload.length) {
			throw new Exception("RTCP goodbye sources run past the packet.");
		}
		long[] sources = new long[count];
		for (int i = 0; i < count; i++) {
			sources[i] = RTPPacket.readInt(payload, 4 * i);
		}
		setSynchronizationAndContributingSources(sources);
		int offset = 4 * count;
		// Any bytes after the sources are a reason; when none remain, the reason stays unset.
		// Trailing zero padding is ignored because only the length byte's worth of text is read.
		if (offset < payload.length) {
			int length = payload[offset] & 0xFF;
			if (offset + 1 + length > payload.length) {
				throw new Exception("RTCP goodbye reason runs past the packet.");
			}
			setReasonForLeaving(new String(payload, offset + 1, length, StandardCharsets.UTF_8));
		}
	}

	public String getReasonForLeaving() {
		return _reasonForLeaving;
	}

	public void setReasonForLeaving(String value) {
		_reasonForLeaving = value;
	}

	public long[] getSynchronizationAndContributingSources() {
		return _synchronizationAndContributingSources;
	}

	public void setSynchronizationAndContributingSources(long[] value) {
		_synchronizationAndContributingSources = value == null ? new long[0] : value;
	}
}
