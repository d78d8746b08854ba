package fm.icelink;

/**
 * Whether an endpoint offers authenticated chunks (a Random parameter, RFC 4895) in its INIT or INIT ACK.
 */
class SCTPAuthenticatedChunksParameters {

	private boolean _supported;

	public SCTPAuthenticatedChunksParameters(boolean supported) {
		_supported = supported;
	}

	public boolean getSCTPAuthenticatedChunksSupportedByThisEndpoint() {
		return _supported;
	}
}
