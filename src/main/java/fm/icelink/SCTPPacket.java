package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;

/**
 * An SCTP packet: the 12-byte common header (ports, verification tag, CRC-32C checksum) and
 * chunks, each padded to 32 bits (RFC 4960 3).
 */
class SCTPPacket {

	private SCTPCommonHeader _header;
	private SCTPChunk[] _chunks;
	private SCTPChunk[] _unrecognizedChunksThatShouldBeReportedToSender = new SCTPChunk[0];

	public SCTPPacket(SCTPCommonHeader header, SCTPChunk[] chunks) {
		_header = header;
		_chunks = chunks;
	}

	/**
	 * Gets the packet bytes with the checksum filled in.
	 */
	public byte[] getBytes() {
		ByteCollection bytes = new ByteCollection();
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getHeader().getSourcePort()));
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getHeader().getDestinationPort()));
		bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(getHeader().getVerificationTag()));
		bytes.addRange(new byte[4]);
		for (SCTPChunk chunk : getChunks()) {
			bytes.addRange(chunk.getBytes());
			while (bytes.getCount() % 4 != 0) {
				bytes.add((byte)0);
			}
		}
		byte[] data = bytes.toArray();
		long checksum = CRC32c.compute(data, 0, data.length);
		// The checksum goes out least significant byte first (RFC 4960 appendix B).
		for (int i = 0; i < 4; i++) {
			data[8 + i] = (byte)(checksum >> (8 * i));
		}
		return data;
	}

	/**
	 * Checks the CRC-32C of a packet: computed with the checksum field as zeros, it must equal
	 * that field.
	 */
	public static boolean verifyCRC32cChecksum(byte[] data, int offset, int length) {
		if (data == null || length < 12 || offset + length > data.length) {
			return false;
		}
		byte[] copy = BitAssistant.subArray(data, offset, length);
		long received = 0;
		for (int i = 0; i < 4; i++) {
			received |= (copy[8 + i] & 0xFFL) << (8 * i);
			copy[8 + i] = 0;
		}
		return CRC32c.compute(copy, 0, length) == received;
	}

	/**
	 * Parses a packet. Returns null if a chunk length runs past the data or a known chunk is
	 * malformed. A chunk of unknown type is handled as its two high bits say (RFC 4960 3.2):
	 * 00 and 01 stop parsing, 10 and 11 skip it; 01 and 11 also report it to the sender.
	 */
	public static SCTPPacket parseBytes(byte[] data, int offset, int length) {
		if (data == null || length < 12 || offset + length > data.length) {
			return null;
		}
		int end = offset + length;
		SCTPCommonHeader header = new SCTPCommonHeader(
			BitAssistant.toIntegerFromShortNetwork(data, offset),
			BitAssistant.toIntegerFromShortNetwork(data, offset + 2),
			BitAssistant.toLongFromIntegerNetwork(data, offset + 4));
		ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
		ArrayList<SCTPChunk> unrecognized = new ArrayList<SCTPChunk>();
		int position = offset + 12;
		while (position + 4 <= end) {
			int chunkLength = BitAssistant.toIntegerFromShortNetwork(data, position + 2);
			if (chunkLength < 4 || position + chunkLength > end) {
				return null;
			}
			byte[] chunkBytes = BitAssistant.subArray(data, position, chunkLength);
			position += (chunkLength + 3) / 4 * 4;
			SCTPChunk chunk = parseChunk(chunkBytes);
			if (chunk == null) {
				int type = chunkBytes[0] & 0xFF;
				if (isKnownType(type)) {
					return null;
				}
				SCTPControlChunk unknown = new SCTPControlChunk(chunkBytes);
				if ((type & 0x40) != 0) {
					unrecognized.add(unknown);
				}
				if ((type & 0x80) == 0) {
					break;
				}
				continue;
			}
			chunks.add(chunk);
		}
		SCTPPacket packet = new SCTPPacket(header, chunks.toArray(new SCTPChunk[0]));
		packet._unrecognizedChunksThatShouldBeReportedToSender = unrecognized.toArray(new SCTPChunk[0]);
		return packet;
	}

	private static boolean isKnownType(int type) {
		return type <= 11 || type == 14;
	}

	private static SCTPChunk parseChunk(byte[] chunk) {
		IntegerHolder offsetPlus = new IntegerHolder(0);
		byte type = chunk[0];
		if (type == SCTPChunkType.getData()) return SCTPDataChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getInit()) return SCTPInitChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getInitAck()) return SCTPInitAckChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getSack()) return SCTPSackChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getHeartbeat()) return SCTPHeartbeatChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getHeartbeatAck()) return SCTPHeartbeatAckChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getAbort()) return SCTPAbortChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getShutdown()) return SCTPShutdownChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getError()) return SCTPErrorChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getCookieEcho()) return SCTPCookieEchoChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getCookieAck()) return new SCTPCookieAckChunk();
		if (type == SCTPChunkType.getShutdownComplete()) return SCTPShutdownCompleteChunk.parseBytes(chunk, offsetPlus);
		if (type == SCTPChunkType.getShutdownAck()) {
			// Known, but this endpoint does not act on it.
			SCTPControlChunk shutdownAck = new SCTPControlChunk(chunk);
			shutdownAck.setUnrecognized(false);
			return shutdownAck;
		}
		return null;
	}

	public SCTPChunk[] getChunks() {
		return _chunks;
	}

	public SCTPCommonHeader getHeader() {
		return _header;
	}

	/**
	 * Gets the chunks of unknown type whose type bits ask for a report to the sender.
	 */
	public SCTPChunk[] getUnrecognizedChunksThatShouldBeReportedToSender() {
		return _unrecognizedChunksThatShouldBeReportedToSender;
	}
}
