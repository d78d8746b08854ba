package fm.icelink;

import fm.BitAssistant;
import fm.IntegerHolder;

/**
 * An SCTP COOKIE ECHO chunk: returns the state cookie of an INIT ACK to its sender.
 */
class SCTPCookieEchoChunk extends SCTPControlChunk {

	private byte[] _cookieBytes;

	public SCTPCookieEchoChunk(byte[] cookieBytes) {
		super();
		_chunkType = SCTPChunkType.getCookieEcho();
		_cookieBytes = cookieBytes;
	}

	public byte[] getBytes() {
		return SCTPChunk.getBytes(getType(), 0, getCookieBytes());
	}

	public static SCTPCookieEchoChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		offsetPlus.setValue(data.length);
		return new SCTPCookieEchoChunk(BitAssistant.subArray(data, 4));
	}

	public byte[] getCookieBytes() {
		return _cookieBytes;
	}
}
