package fm.icelink;

import fm.IntegerHolder;

/**
 * An SCTP HEARTBEAT ACK chunk: returns the information of a HEARTBEAT unchanged, carried in a Heartbeat Info parameter (type 1).
 */
class SCTPHeartbeatAckChunk extends SCTPControlChunk {

	private byte[] _heartbeatInfo;

	public SCTPHeartbeatAckChunk(byte[] heartbeatInfo) {
		super();
		_chunkType = SCTPChunkType.getHeartbeatAck();
		_heartbeatInfo = heartbeatInfo;
	}

	public byte[] getBytes() {
		return SCTPChunk.getBytes(getType(), 0, new SCTPGenericChunkParameter(1, getHeartbeatInfo()).getBytes());
	}

	public static SCTPHeartbeatAckChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPGenericChunkParameter[] parameters = SCTPGenericChunkParameter.parseAll(data, 4);
		if (parameters == null || parameters.length == 0 || parameters[0].getParameterType() != 1) {
			offsetPlus.setValue(0);
			return null;
		}
		offsetPlus.setValue(data.length);
		return new SCTPHeartbeatAckChunk(parameters[0].getValue());
	}

	public byte[] getHeartbeatInfo() {
		return _heartbeatInfo;
	}
}
