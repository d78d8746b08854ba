package fm.icelink;

import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * An RTCP source description (packet type 202): one chunk per source.
 */
public class RTCPSdesPacket extends RTCPPacket {

	private RTCPSourceDescriptionChunk[] _sourceDescriptionChunks;

	public RTCPSdesPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 202;
	}

	protected int getHeaderCount() {
		return getSourceDescriptionChunks() == null ? 0 : getSourceDescriptionChunks().length;
	}

	protected byte[] getPayloadBytes() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		if (getSourceDescriptionChunks() != null) {
			for (RTCPSourceDescriptionChunk chunk : getSourceDescriptionChunks()) {
				bytes.write(chunk.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		ArrayList<RTCPSourceDescriptionChunk> chunks = new ArrayList<RTCPSourceDescriptionChunk>();
		int offset = 0;
		for (int i = 0; i < count; i++) {
			// The chunk parser reads items up to the end of its data, so each chunk is cut out
			// first: SSRC, items up to a zero type byte, then padding to 32 bits.
			int end = offset + 4;
			while (end < payload.length && payload[end] != 0) {
				end += (end + 1 < payload.length) ? 2 + (payload[end + 1] & 0xFF) : 1;
			}
			end = ((end + 1) + 3) / 4 * 4;
			if (end > payload.length) {
				throw new Exception("RTCP source description chunk runs past the packet.");
			}
			RTCPSourceDescriptionChunk chunk = RTCPSourceDescriptionChunk.parseBytes(RTPPacket.copy(payload, offset, end - offset), 0, new IntegerHolder(0));
			if (chunk == null) {
				throw new Exception("RTCP source description chunk could not be parsed.");
			}
			chunks.add(chunk);
			offset = end;
		}
		setSourceDescriptionChunks(chunks.toArray(new RTCPSourceDescriptionChunk[0]));
	}

	public RTCPSourceDescriptionChunk[] getSourceDescriptionChunks() {
		return _sourceDescriptionChunks;
	}

	public void setSourceDescriptionChunks(RTCPSourceDescriptionChunk[] value) {
		_sourceDescriptionChunks = value;
	}
}
