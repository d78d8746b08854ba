package fm.icelink;

/**
 * Whether an endpoint offers dynamic address reconfiguration (ASCONF in a Supported Extensions parameter, RFC 5061) in its INIT or INIT ACK.
 */
class SCTPDynamicAddressReconfigurationParameters {

	private boolean _supported;

	public SCTPDynamicAddressReconfigurationParameters(boolean supported) {
		_supported = supported;
	}

	public boolean getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint() {
		return _supported;
	}
}
