package fm.icelink;

/**
 * "a=rtcp-mux": RTP and RTCP share one port (RFC 5761).
 */
public class SDPRtcpMuxAttribute extends SDPAttribute {

	public SDPRtcpMuxAttribute() {
		super("rtcp-mux", null);
	}
}
