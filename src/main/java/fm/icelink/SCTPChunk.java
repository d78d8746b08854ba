package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * Base of the SCTP chunks: type, flags, length and a value (RFC 4960 3.2).
 */
abstract class SCTPChunk {

	public abstract byte getType();

	/**
	 * Gets the chunk bytes without the padding that follows the chunk in a packet.
	 */
	public abstract byte[] getBytes();

	/**
	 * Builds a chunk from its type, flags and value.
	 */
	static byte[] getBytes(byte type, int flags, byte[] value) {
		ByteCollection bytes = new ByteCollection();
		bytes.add(type);
		bytes.add((byte)flags);
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + value.length));
		bytes.addRange(value);
		return bytes.toArray();
	}

	/**
	 * Joins parameters or error causes, each padded to 32 bits except the last, whose padding
	 * is not counted in the chunk length.
	 */
	static byte[] join(ArrayList<byte[]> parts) {
		ByteCollection bytes = new ByteCollection();
		for (int i = 0; i < parts.size(); i++) {
			bytes.addRange(parts.get(i));
			while (i < parts.size() - 1 && bytes.getCount() % 4 != 0) {
				bytes.add((byte)0);
			}
		}
		return bytes.toArray();
	}
}
