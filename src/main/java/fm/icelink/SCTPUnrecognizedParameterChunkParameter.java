package fm.icelink;

/**
 * The Unrecognized Parameter parameter (type 8) of an INIT ACK: the INIT parameters this
 * endpoint did not know and was asked to report.
 */
class SCTPUnrecognizedParameterChunkParameter extends SCTPGenericChunkParameter {

	public SCTPUnrecognizedParameterChunkParameter(SCTPGenericChunkParameter[] unrecognizedParameters) {
		super(8, SCTPGenericChunkParameter.getBytes(unrecognizedParameters));
	}
}
