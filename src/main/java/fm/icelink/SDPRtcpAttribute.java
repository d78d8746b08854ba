package fm.icelink;

/**
 * "a=rtcp:port [IN IP4 address]": where RTCP goes when it does not use the RTP port plus one
 * (RFC 3605).
 */
public class SDPRtcpAttribute extends SDPAttribute {

	private int _port;
	private String _connectionAddress;

	public SDPRtcpAttribute(int port, String connectionAddress) {
		super("rtcp", null);
		update(port, connectionAddress);
	}

	public String getValue() {
		return getConnectionAddress() == null ? String.valueOf(getPort()) : getPort() + " IN " + SDPConnectionData.getAddressType(getConnectionAddress()) + " " + getConnectionAddress();
	}

	/**
	 * Gets the address, or null if the line has none.
	 */
	public String getConnectionAddress() {
		return _connectionAddress;
	}

	public int getPort() {
		return _port;
	}

	public void update(int port, String connectionAddress) {
		_port = port;
		_connectionAddress = connectionAddress;
	}
}
