package fm.icelink;

/**
 * The Unrecognized Parameters error cause (code 8): parameters of an INIT ACK this endpoint did
 * not know and was asked to report.
 */
class SCTPUnrecognizedParameters extends SCTPErrorCause {

	public SCTPUnrecognizedParameters(SCTPGenericChunkParameter[] unrecognizedParameters) {
		super(8, SCTPGenericChunkParameter.getBytes(unrecognizedParameters));
	}
}
