package fm.icelink;

/**
 * One generic NACK entry (RFC 4585 6.2.1): a lost packet id (PID) and a bitmask (BLP) of the 16
 * packets after it that are lost too. Bit i (1-16) stands for packet id PID + i. The sender
 * marks entries it has resent as handled.
 */
public class RTCPFbGenericNack {

	private int _packetId;
	private boolean[] _lostPacketIdPlus = new boolean[17];
	private boolean[] _lostPacketIdPlusHandled = new boolean[17];

	public RTCPFbGenericNack() {
	}

	/**
	 * Gets the 4 wire bytes: PID then BLP.
	 */
	public byte[] getBytes() {
		int bitmask = 0;
		for (int i = 1; i <= 16; i++) {
			if (getLostPacketIdPlus(i)) {
				bitmask |= 1 << (i - 1);
			}
		}
		byte[] data = new byte[4];
		RTPPacket.writeShort(data, 0, getPacketId());
		RTPPacket.writeShort(data, 2, bitmask);
		return data;
	}

	public static RTCPFbGenericNack parseBytes(byte[] data, int offset) {
		RTCPFbGenericNack nack = new RTCPFbGenericNack();
		nack.setPacketId(RTPPacket.readShort(data, offset));
		int bitmask = RTPPacket.readShort(data, offset + 2);
		for (int i = 1; i <= 16; i++) {
			nack.setLostPacketIdPlus(i, (bitmask & (1 << (i - 1))) != 0);
		}
		return nack;
	}

	public boolean getLostPacketIdPlus(int i) {
		return _lostPacketIdPlus[i];
	}

	public void setLostPacketIdPlus(int i, boolean value) {
		_lostPacketIdPlus[i] = value;
	}

	/**
	 * Whether packet id PID + i (0 for PID itself) was resent.
	 */
	public boolean getLostPacketIdPlusHandled(int i) {
		return _lostPacketIdPlusHandled[i];
	}

	public void setLostPacketIdPlusHandled(int i, boolean value) {
		_lostPacketIdPlusHandled[i] = value;
	}

	public int getPacketId() {
		return _packetId;
	}

	public void setPacketId(int value) {
		_packetId = value;
	}
}
