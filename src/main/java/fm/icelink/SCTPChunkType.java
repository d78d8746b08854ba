/*
 * Static getters give the one-byte value that each chunk class puts first in its bytes, for
 * example through SCTPChunk.getBytes.
 */
package fm.icelink;

/**
 * SCTP chunk type values (RFC 4960 3.2).
 */
class SCTPChunkType {

	/**
	 * SCTPDataChunk.getType returns this directly; control chunks store their type in _chunkType
	 * instead.
	 */
	public static byte getData() { return 0; }

	public static byte getInit() { return 1; }

	public static byte getInitAck() { return 2; }

	public static byte getSack() { return 3; }

	public static byte getHeartbeat() { return 4; }

	public static byte getHeartbeatAck() { return 5; }

	public static byte getAbort() { return 6; }

	public static byte getShutdown() { return 7; }

	public static byte getShutdownAck() { return 8; }

	public static byte getError() { return 9; }

	public static byte getCookieEcho() { return 10; }

	public static byte getCookieAck() { return 11; }

	public static byte getShutdownComplete() { return 14; }
}
