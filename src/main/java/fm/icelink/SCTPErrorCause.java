package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * An error cause of an ERROR or ABORT chunk: code, length and cause-specific information
 * (RFC 4960 3.3.10). An instance of this class itself holds a cause as it arrived.
 */
class SCTPErrorCause {

	private int _causeCode;
	private byte[] _causeInformation;

	public SCTPErrorCause(int causeCode, byte[] causeInformation) {
		_causeCode = causeCode;
		_causeInformation = causeInformation;
	}

	public int getCauseCode() {
		return _causeCode;
	}

	public byte[] getCauseInformation() {
		return _causeInformation;
	}

	public byte[] getBytes() {
		ByteCollection bytes = new ByteCollection();
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getCauseCode()));
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + getCauseInformation().length));
		bytes.addRange(getCauseInformation());
		return bytes.toArray();
	}

	static byte[] getBytes(SCTPErrorCause[] causes) {
		ArrayList<byte[]> parts = new ArrayList<byte[]>();
		for (SCTPErrorCause cause : causes) {
			parts.add(cause.getBytes());
		}
		return SCTPChunk.join(parts);
	}

	/**
	 * Reads the causes from an offset to the end of the data. Returns null if a length runs
	 * past the data.
	 */
	static SCTPErrorCause[] parseAll(byte[] data, int offset) {
		ArrayList<SCTPErrorCause> causes = new ArrayList<SCTPErrorCause>();
		while (offset + 4 <= data.length) {
			int length = BitAssistant.toIntegerFromShortNetwork(data, offset + 2);
			if (length < 4 || offset + length > data.length) {
				return null;
			}
			causes.add(new SCTPErrorCause(BitAssistant.toIntegerFromShortNetwork(data, offset), BitAssistant.subArray(data, offset + 4, length - 4)));
			offset += (length + 3) / 4 * 4;
		}
		return causes.toArray(new SCTPErrorCause[0]);
	}
}
