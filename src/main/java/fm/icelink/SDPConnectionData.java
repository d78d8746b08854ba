package fm.icelink;

/**
 * "c=IN IP4 address": the connection address of a session or media line (RFC 4566 5.7).
 */
public class SDPConnectionData {

	private String _connectionAddress;

	public SDPConnectionData(String connectionAddress) {
		update(connectionAddress);
	}

	static SDPConnectionData parse(String value) {
		String[] parts = value.split(" ");
		return new SDPConnectionData(parts[2]);
	}

	/**
	 * Gets "IP6" for an address with a colon, else "IP4".
	 */
	static String getAddressType(String address) {
		return address.indexOf(':') >= 0 ? "IP6" : "IP4";
	}

	public String toString() {
		return "c=IN " + getAddressType(getConnectionAddress()) + " " + getConnectionAddress();
	}

	public String getConnectionAddress() {
		return _connectionAddress;
	}

	public void update(String connectionAddress) {
		_connectionAddress = connectionAddress;
	}
}
