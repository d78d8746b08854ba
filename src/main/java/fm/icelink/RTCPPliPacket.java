package fm.icelink;

/**
 * A payload-specific feedback packet (type 206, format 1): picture loss indication (PLI), which has no feedback control information.
 */
public class RTCPPliPacket extends RTCPFeedbackPacket {

	static final int FORMAT = 1;

	public RTCPPliPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 206;
	}

	protected int getHeaderCount() {
		return FORMAT;
	}
}
