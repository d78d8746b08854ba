package fm.icelink;

/**
 * An RTP packet (RFC 3550): the fixed 12-byte header, contributing sources, an optional header
 * extension and the payload. Encryptor turns it into bytes and back.
 */
public class RTPPacket {

	private boolean _marker;
	private byte _payloadType;
	// -1 until a sequence number is assigned; ICEMediaStream assigns one on the first send.
	private int _sequenceNumber = -1;
	private long _timestamp;
	private long _synchronizationSource;
	private long[] _contributingSources = new long[0];
	private int _extensionProfile = -1;
	private byte[] _extension;
	private byte[] _payload;

	/**
	 * Creates an RTP packet with a payload.
	 */
	public RTPPacket(byte[] payload) {
		setPayload(payload);
	}

	/**
	 * Returns a - b mapped into -32768..32768, so that 16-bit sequence numbers compare across a
	 * wrap. For example, a=2, b=65534 gives 4.
	 */
	public static int getSequenceNumberDelta(int a, int b) {
		int delta = a - b;
		if (delta < -32768) {
			delta += 65536;
		}
		else if (delta > 32768) {
			delta -= 65536;
		}
		return delta;
	}

	/**
	 * Gets the wire bytes of this packet (no padding is written).
	 */
	public byte[] getBytes() {
		return getBytes(this);
	}

	/**
	 * Gets the wire bytes of an RTP packet.
	 */
	public static byte[] getBytes(RTPPacket packet) {
		long[] csrcs = packet.getContributingSources();
		byte[] extension = packet.getExtension();
		boolean hasExtension = extension != null;
		int extensionLength = hasExtension ? ((extension.length + 3) / 4) * 4 : 0;
		byte[] payload = packet.getPayload() == null ? new byte[0] : packet.getPayload();

		int headerLength = 12 + 4 * csrcs.length + (hasExtension ? 4 + extensionLength : 0);
		byte[] data = new byte[headerLength + payload.length];
		data[0] = (byte)(0x80 | (hasExtension ? 0x10 : 0) | (csrcs.length & 0x0F));
		data[1] = (byte)((packet.getMarker() ? 0x80 : 0) | (packet.getPayloadType() & 0x7F));
		writeShort(data, 2, packet.getSequenceNumber());
		writeInt(data, 4, packet.getTimestamp());
		writeInt(data, 8, packet.getSynchronizationSource());
		int offset = 12;
		for (long csrc : csrcs) {
			writeInt(data, offset, csrc);
			offset += 4;
		}
		if (hasExtension) {
			writeShort(data, offset, packet.getExtensionProfile());
			writeShort(data, offset + 2, extensionLength / 4);
			System.arraycopy(extension, 0, data, offset + 4, extension.length);
			offset += 4 + extensionLength;
		}
		System.arraycopy(payload, 0, data, offset, payload.length);
		return data;
	}

	/**
	 * Parses an RTP packet. Returns null when the data is not an RTP packet: too short, a version
	 * other than 2, lengths running past the data, or a second byte of 192-223, which marks RTCP
	 * when RTP and RTCP share a port (RFC 5761).
	 */
	public static RTPPacket parseBytes(byte[] data) {
		if (data == null || data.length < 12 || (data[0] & 0xC0) != 0x80) {
			return null;
		}
		int secondByte = data[1] & 0xFF;
		if (secondByte >= 192 && secondByte <= 223) {
			return null;
		}
		int end = data.length;
		if ((data[0] & 0x20) != 0) {
			// Padding: the last byte counts the padding bytes, itself included.
			end -= data[end - 1] & 0xFF;
		}
		int csrcCount = data[0] & 0x0F;
		int offset = 12 + 4 * csrcCount;
		if (offset > end) {
			return null;
		}
		RTPPacket packet = new RTPPacket(null);
		packet.setMarker((secondByte & 0x80) != 0);
		packet.setPayloadType((byte)(secondByte & 0x7F));
		packet.setSequenceNumber(readShort(data, 2));
		packet.setTimestamp(readInt(data, 4));
		packet.setSynchronizationSource(readInt(data, 8));
		long[] csrcs = new long[csrcCount];
		for (int i = 0; i < csrcCount; i++) {
			csrcs[i] = readInt(data, 12 + 4 * i);
		}
		packet.setContributingSources(csrcs);
		if ((data[0] & 0x10) != 0) {
			if (offset + 4 > end) {
				return null;
			}
			int extensionLength = 4 * readShort(data, offset + 2);
			if (offset + 4 + extensionLength > end) {
				return null;
			}
			packet.setExtensionProfile(readShort(data, offset));
			packet.setExtension(copy(data, offset + 4, extensionLength));
			offset += 4 + extensionLength;
		}
		packet.setPayload(copy(data, offset, end - offset));
		return packet;
	}

	static byte[] copy(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	static int readShort(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	static long readInt(byte[] data, int offset) {
		return ((long)readShort(data, offset) << 16) | readShort(data, offset + 2);
	}

	static void writeShort(byte[] data, int offset, int value) {
		data[offset] = (byte)(value >> 8);
		data[offset + 1] = (byte)value;
	}

	static void writeInt(byte[] data, int offset, long value) {
		writeShort(data, offset, (int)(value >> 16));
		writeShort(data, offset + 2, (int)value);
	}

	public long[] getContributingSources() {
		return _contributingSources;
	}

	public void setContributingSources(long[] value) {
		_contributingSources = value == null ? new long[0] : value;
	}

	/**
	 * Gets the header extension data (a multiple of 4 bytes on the wire), or null if none.
	 */
	public byte[] getExtension() {
		return _extension;
	}

	public void setExtension(byte[] value) {
		_extension = value;
	}

	public int getExtensionProfile() {
		return _extensionProfile;
	}

	public void setExtensionProfile(int value) {
		_extensionProfile = value;
	}

	public boolean getMarker() {
		return _marker;
	}

	public void setMarker(boolean value) {
		_marker = value;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public void setPayload(byte[] value) {
		_payload = value;
	}

	public byte getPayloadType() {
		return _payloadType;
	}

	public void setPayloadType(byte value) {
		_payloadType = value;
	}

	public int getSequenceNumber() {
		return _sequenceNumber;
	}

	public void setSequenceNumber(int value) {
		_sequenceNumber = value;
	}

	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long value) {
		_timestamp = value;
	}
}
