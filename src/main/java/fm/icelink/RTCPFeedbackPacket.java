package fm.icelink;

/**
 * Base of the RTCP feedback packets (RFC 4585): transport-layer (type 205) or payload-specific
 * (type 206) feedback, with the format in the header count field. The sender and media source
 * come first, then the feedback control information (FCI).
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket {

	private long _packetSenderSynchronizationSource;
	private long _mediaSourceSynchronizationSource;
	private byte[] _feedbackControlInformation = new byte[0];

	protected RTCPFeedbackPacket() {
		super();
	}

	protected byte[] getPayloadBytes() throws Exception {
		byte[] fci = getFeedbackControlInformation();
		byte[] data = new byte[8 + (fci.length + 3) / 4 * 4];
		RTPPacket.writeInt(data, 0, getPacketSenderSynchronizationSource());
		RTPPacket.writeInt(data, 4, getMediaSourceSynchronizationSource());
		System.arraycopy(fci, 0, data, 8, fci.length);
		return data;
	}

	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		if (payload.length < 8) {
			throw new Exception("RTCP feedback packet is too short.");
		}
		setPacketSenderSynchronizationSource(RTPPacket.readInt(payload, 0));
		setMediaSourceSynchronizationSource(RTPPacket.readInt(payload, 4));
		setFeedbackControlInformation(RTPPacket.copy(payload, 8, payload.length - 8));
	}

	/**
	 * Gets the feedback control information, the bytes after the two sources.
	 */
	public byte[] getFeedbackControlInformation() {
		return _feedbackControlInformation;
	}

	public void setFeedbackControlInformation(byte[] value) {
		_feedbackControlInformation = value == null ? new byte[0] : value;
	}

	public long getMediaSourceSynchronizationSource() {
		return _mediaSourceSynchronizationSource;
	}

	public void setMediaSourceSynchronizationSource(long value) {
		_mediaSourceSynchronizationSource = value;
	}

	public long getPacketSenderSynchronizationSource() {
		return _packetSenderSynchronizationSource;
	}

	public void setPacketSenderSynchronizationSource(long value) {
		_packetSenderSynchronizationSource = value;
	}
}
