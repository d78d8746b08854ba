package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * A parameter of an INIT or INIT ACK chunk: type, length and value (RFC 4960 3.2.1). An
 * instance of this class itself holds a parameter kept as it arrived.
 */
class SCTPGenericChunkParameter {

	private int _parameterType;
	private byte[] _value;

	public SCTPGenericChunkParameter(int parameterType, byte[] value) {
		_parameterType = parameterType;
		_value = value;
	}

	public int getParameterType() {
		return _parameterType;
	}

	public byte[] getValue() {
		return _value;
	}

	/**
	 * Gets the parameter bytes without trailing padding.
	 */
	public byte[] getBytes() {
		ByteCollection bytes = new ByteCollection();
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getParameterType()));
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(4 + getValue().length));
		bytes.addRange(getValue());
		return bytes.toArray();
	}

	/**
	 * Reads the parameters from an offset to the end of the data. Returns null if a length runs
	 * past the data.
	 */
	static SCTPGenericChunkParameter[] parseAll(byte[] data, int offset) {
		ArrayList<SCTPGenericChunkParameter> parameters = new ArrayList<SCTPGenericChunkParameter>();
		while (offset + 4 <= data.length) {
			int length = BitAssistant.toIntegerFromShortNetwork(data, offset + 2);
			if (length < 4 || offset + length > data.length) {
				return null;
			}
			parameters.add(new SCTPGenericChunkParameter(BitAssistant.toIntegerFromShortNetwork(data, offset), BitAssistant.subArray(data, offset + 4, length - 4)));
			offset += (length + 3) / 4 * 4;
		}
		return parameters.toArray(new SCTPGenericChunkParameter[0]);
	}

	static byte[] getBytes(SCTPGenericChunkParameter[] parameters) {
		ArrayList<byte[]> parts = new ArrayList<byte[]>();
		for (SCTPGenericChunkParameter parameter : parameters) {
			parts.add(parameter.getBytes());
		}
		return SCTPChunk.join(parts);
	}
}
