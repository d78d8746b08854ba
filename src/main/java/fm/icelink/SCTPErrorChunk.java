/*
 * Builds and parses ERROR chunks: getBytes writes the causes after a 4-byte chunk header with
 * flags 0, and parseBytes reads causes from byte 4 to the end of the chunk bytes.
 */
package fm.icelink;

import fm.IntegerHolder;

/**
 * An SCTP ERROR chunk: error causes reported to the peer.
 */
class SCTPErrorChunk extends SCTPControlChunk {

	private SCTPErrorCause[] _errorCauses;

	public SCTPErrorChunk(SCTPErrorCause[] errorCauses) {
		super();
		_chunkType = SCTPChunkType.getError();
		_errorCauses = errorCauses;
	}

	public byte[] getBytes() {
		return SCTPChunk.getBytes(getType(), 0, SCTPErrorCause.getBytes(getErrorCauses()));
	}

	public static SCTPErrorChunk parseBytes(byte[] data, IntegerHolder offsetPlus) {
		SCTPErrorCause[] causes = SCTPErrorCause.parseAll(data, 4);
		// A malformed cause list consumes nothing and yields null; otherwise the whole chunk
		// counts as read.
		offsetPlus.setValue(causes == null ? 0 : data.length);
		return causes == null ? null : new SCTPErrorChunk(causes);
	}

	public SCTPErrorCause[] getErrorCauses() {
		return _errorCauses;
	}
}
