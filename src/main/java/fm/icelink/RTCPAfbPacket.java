package fm.icelink;

/**
 * A payload-specific feedback packet (type 206, format 15): application layer feedback (AFB).
 */
public class RTCPAfbPacket extends RTCPFeedbackPacket {

	static final int FORMAT = 15;

	public RTCPAfbPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 206;
	}

	protected int getHeaderCount() {
		return FORMAT;
	}
}
