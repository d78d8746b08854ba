package fm.icelink;

/**
 * "a=sctpmap:port protocol [streams]": the SCTP port, application protocol and stream count of
 * a DTLS/SCTP media line.
 */
public class SDPSctpMapAttribute extends SDPAttribute {

	private int _port;
	private String _sctpProtocol;
	private int _streams;

	public SDPSctpMapAttribute(int port, String sctpProtocol, int streams) {
		super("sctpmap", null);
		_port = port;
		_sctpProtocol = sctpProtocol;
		_streams = streams;
	}

	public String getValue() {
		return getPort() + " " + getSctpProtocol() + " " + getStreams();
	}

	public int getPort() {
		return _port;
	}

	public String getSctpProtocol() {
		return _sctpProtocol;
	}

	public int getStreams() {
		return _streams;
	}
}
