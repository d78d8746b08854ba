package fm.icelink;

/**
 * A payload-specific feedback packet (type 206, format 3): reference picture selection indication (RPSI).
 */
public class RTCPRpsiPacket extends RTCPFeedbackPacket {

	static final int FORMAT = 3;

	public RTCPRpsiPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 206;
	}

	protected int getHeaderCount() {
		return FORMAT;
	}
}
