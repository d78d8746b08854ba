/*
 * Builds and reads the payload of an RTCP application packet. It holds the subtype in the header
 * count field, then writes the SSRC, the 4-byte name and the data padded with zeros to 32 bits.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * An RTCP application-defined packet (packet type 204): a subtype, a 4-character name and
 * application data.
 */
public class RTCPAppPacket extends RTCPPacket {

	private int _subtype;
	private long _synchronizationSource;
	/**
	 * Four spaces by default, so a packet whose name was never set still passes the 4-byte check
	 * in getPayloadBytes.
	 */
	private String _name = "    ";
	private byte[] _data = new byte[0];

	public RTCPAppPacket() {
		super();
	}

	protected int getHeaderPacketType() {
		return 204;
	}

	protected int getHeaderCount() {
		return getSubtype();
	}

	protected byte[] getPayloadBytes() throws Exception {
		byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
		if (name.length != 4) {
			throw new Exception("RTCP application packet name must be 4 characters.");
		}
		// Data is rounded up to a whole number of 32-bit words and the rest is left zero: 5 data
		// bytes give 8 + 8 = 16 bytes.
		byte[] data = new byte[8 + (getData().length + 3) / 4 * 4];
		RTPPacket.writeInt(data, 0, getSynchronizationSource());
		System.arraycopy(name, 0, data, 4, 4);
		System.arraycopy(getData(), 0, data, 8, getData().length);
		return data;
	}

	protected void readPayloadBytes(int count, byte[] payload) throws Exception {
		if (payload.length < 8) {
			throw new Exception("RTCP application packet is too short.");
		}
		// The subtype travels in the 5-bit header count field; getHeaderCount returns it for
		// writing.
		setSubtype(count);
		setSynchronizationSource(RTPPacket.readInt(payload, 0));
		setName(new String(payload, 4, 4, StandardCharsets.US_ASCII));
		// Everything after the name is kept, including zero padding: 5 bytes written come back as
		// 8.
		setData(RTPPacket.copy(payload, 8, payload.length - 8));
	}

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] value) {
		_data = value == null ? new byte[0] : value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public int getSubtype() {
		return _subtype;
	}

	public void setSubtype(int value) {
		_subtype = value;
	}

	public long getSynchronizationSource() {
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}
}
