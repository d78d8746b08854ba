package fm.icelink;

/**
 * A payload-specific feedback packet (type 206, format 2): slice loss indication (SLI).
 */
public class RTCPSliPacket extends RTCPFeedbackPacket {

	static final int FORMAT = 2;

	public RTCPSliPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 206;
	}

	protected int getHeaderCount() {
		return FORMAT;
	}
}
