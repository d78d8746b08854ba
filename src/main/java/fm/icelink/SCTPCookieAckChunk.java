package fm.icelink;

/**
 * An SCTP COOKIE ACK chunk: confirms a COOKIE ECHO; the association is then established.
 */
class SCTPCookieAckChunk extends SCTPControlChunk {

	public SCTPCookieAckChunk() {
		super();
		_chunkType = SCTPChunkType.getCookieAck();
	}

	public byte[] getBytes() {
		return SCTPChunk.getBytes(getType(), 0, new byte[0]);
	}
}
