package fm.icelink;

/**
 * "a=sctp-port:port": the SCTP port of a media line (RFC 8841).
 */
public class SDPSctpPortAttribute extends SDPAttribute {

	private int _port;

	public SDPSctpPortAttribute(int port) {
		super("sctp-port", null);
		_port = port;
	}

	public String getValue() {
		return String.valueOf(getPort());
	}

	public int getPort() {
		return _port;
	}
}
