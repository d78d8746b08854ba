package fm.icelink;

/**
 * Whether an endpoint offers partial reliability (a Forward-TSN-Supported parameter, RFC 3758) in its INIT or INIT ACK.
 */
class SCTPPartialReliabilityParameters {

	private boolean _supported;

	public SCTPPartialReliabilityParameters(boolean supported) {
		_supported = supported;
	}

	public boolean getSCTPPartialReliabilitySupportedByThisEndpoint() {
		return _supported;
	}
}
