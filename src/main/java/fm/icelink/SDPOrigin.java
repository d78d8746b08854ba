/*
 * Holds the fields of an o= line. The username and version default to a dash and 0, and toString
 * derives the address type from the address each time it runs.
 */
package fm.icelink;

import fm.LockedRandomizer;

/**
 * "o=username session-id version IN IP4 address": the originator of a session (RFC 4566 5.2).
 * A new origin gets a random session id.
 */
public class SDPOrigin {

	private String _username = "-";
	private String _sessionId;
	private String _sessionVersion = "0";
	private String _unicastAddress;

	public SDPOrigin(String unicastAddress) {
		// parse overwrites this random id with the parsed one.
		_sessionId = String.valueOf(LockedRandomizer.next(1, Integer.MAX_VALUE));
		update(unicastAddress);
	}

	static SDPOrigin parse(String value) {
		String[] parts = value.split(" ");
		// parts[5] is the address after the network and address types, which are not kept; fewer
		// than six fields throw ArrayIndexOutOfBoundsException, and SDPMessage.parse does not wrap
		// it.
		SDPOrigin origin = new SDPOrigin(parts[5]);
		origin._username = parts[0];
		origin._sessionId = parts[1];
		origin._sessionVersion = parts[2];
		return origin;
	}

	public String toString() {
		return "o=" + _username + " " + _sessionId + " " + _sessionVersion + " IN " + SDPConnectionData.getAddressType(getUnicastAddress()) + " " + getUnicastAddress();
	}

	public String getSessionId() {
		return _sessionId;
	}

	public String getUnicastAddress() {
		return _unicastAddress;
	}

	public void update(String unicastAddress) {
		_unicastAddress = unicastAddress;
	}
}
