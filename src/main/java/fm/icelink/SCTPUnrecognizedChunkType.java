package fm.icelink;

/**
 * The Unrecognized Chunk Type error cause (code 6): the whole chunk this endpoint did not know.
 */
class SCTPUnrecognizedChunkType extends SCTPErrorCause {

	public SCTPUnrecognizedChunkType(SCTPChunk unrecognizedChunk) {
		super(6, unrecognizedChunk.getBytes());
	}
}
