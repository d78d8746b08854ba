package fm.icelink;

import fm.IntegerHolder;

/**
 * An SCTP INIT ACK chunk: the answer to an INIT, laid out like it, with the state cookie the
 * initiator must echo (RFC 4960 3.3.3).
 */
class SCTPInitAckChunk extends SCTPInitChunk {

	public SCTPInitAckChunk(long initiateTag, long aRwnd, int numberOfOutboundStreams, int numberOfInboundStreams, long initialTSN, SCTPStateCookieChunkParameter stateCookieChunk, SCTPGenericChunkParameter ipv4Address, SCTPGenericChunkParameter ipv6Address, SCTPUnrecognizedParameterChunkParameter unrecognizedParameter) {
		super(SCTPChunkType.getInitAck(), initiateTag, aRwnd, numberOfOutboundStreams, numberOfInboundStreams, initialTSN, new SCTPGenericChunkParameter[] { stateCookieChunk, ipv4Address, ipv6Address, unrecognizedParameter });
		setStateCookieChunk(stateCookieChunk);
	}

	public static SCTPInitAckChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPInitAckChunk chunk = null;
		if (data.length >= 20) {
			chunk = new SCTPInitAckChunk(0, 0, 0, 0, 0, null, null, null, null);
			if (!chunk.readBytes(data) || chunk.getStateCookieChunk() == null) {
				chunk = null;
			}
		}
		offsetPlus.setValue(chunk == null ? 0 : data.length);
		return chunk;
	}
}
