/*
 * Builds and parses HEARTBEAT chunks: the info travels as a type-1 parameter after the 4-byte
 * chunk header, and parsing hands back that parameter's value unchanged.
 */
package fm.icelink;

import fm.IntegerHolder;

/**
 * An SCTP HEARTBEAT chunk: probes the peer with sender-specific information, carried in a Heartbeat Info parameter (type 1).
 */
class SCTPHeartbeatChunk extends SCTPControlChunk {

	private byte[] _heartbeatInfo;

	public SCTPHeartbeatChunk(byte[] heartbeatInfo) {
		super();
		_chunkType = SCTPChunkType.getHeartbeat();
		_heartbeatInfo = heartbeatInfo;
	}

	public byte[] getBytes() {
		return SCTPChunk.getBytes(getType(), 0, new SCTPGenericChunkParameter(1, getHeartbeatInfo()).getBytes());
	}

	public static SCTPHeartbeatChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPGenericChunkParameter[] parameters = SCTPGenericChunkParameter.parseAll(data, 4);
		// Only the first parameter is checked; malformed parameters, no parameters, or a first
		// parameter of another type each give null with nothing consumed.
		if (parameters == null || parameters.length == 0 || parameters[0].getParameterType() != 1) {
			offsetPlus.setValue(0);
			return null;
		}
		offsetPlus.setValue(data.length);
		return new SCTPHeartbeatChunk(parameters[0].getValue());
	}

	public byte[] getHeartbeatInfo() {
		return _heartbeatInfo;
	}
}
