package fm.icelink;

import java.util.ArrayList;

/**
 * Base of the RTCP packets (RFC 3550, RFC 4585). Each packet has a 4-byte header: version 2, a
 * padding bit, a 5-bit count or format field, the packet type and the length in 32-bit words
 * minus one. Several packets travel together as a compound packet.
 */
public abstract class RTCPPacket {

	protected RTCPPacket() {
	}

	/**
	 * Gets the packet type written to the header (200-206).
	 */
	protected abstract int getHeaderPacketType();

	/**
	 * Gets the 5-bit count or format field written to the header.
	 */
	protected abstract int getHeaderCount();

	/**
	 * Gets the bytes after the header, a multiple of 4 bytes long.
	 */
	protected abstract byte[] getPayloadBytes() throws Exception;

	/**
	 * Reads the bytes after the header (without padding) into this packet.
	 */
	protected abstract void readPayloadBytes(int count, byte[] payload) throws Exception;

	/**
	 * Gets the wire bytes of this packet, header included.
	 */
	public byte[] getBytes() throws Exception {
		byte[] payload = getPayloadBytes();
		if (payload.length % 4 != 0) {
			throw new Exception("RTCP packet payload must be a multiple of 4 bytes.");
		}
		byte[] data = new byte[4 + payload.length];
		data[0] = (byte)(0x80 | (getHeaderCount() & 0x1F));
		data[1] = (byte)getHeaderPacketType();
		RTPPacket.writeShort(data, 2, payload.length / 4);
		System.arraycopy(payload, 0, data, 4, payload.length);
		return data;
	}

	/**
	 * Gets the wire bytes of a compound packet.
	 */
	public static byte[] getBytes(RTCPPacket[] packets) throws Exception {
		ArrayList<byte[]> parts = new ArrayList<byte[]>();
		int length = 0;
		for (RTCPPacket packet : packets) {
			byte[] part = packet.getBytes();
			parts.add(part);
			length += part.length;
		}
		byte[] data = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, data, offset, part.length);
			offset += part.length;
		}
		return data;
	}

	/**
	 * Parses a compound packet. Packets of unknown type are skipped. Returns null if a header is
	 * not RTCP (version other than 2, type outside 192-223) or a length runs past the data.
	 */
	public static RTCPPacket[] parseBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
		int offset = 0;
		while (offset < data.length) {
			if (offset + 4 > data.length || (data[offset] & 0xC0) != 0x80) {
				return null;
			}
			int packetType = data[offset + 1] & 0xFF;
			if (packetType < 192 || packetType > 223) {
				return null;
			}
			int count = data[offset] & 0x1F;
			int length = 4 * RTPPacket.readShort(data, offset + 2);
			int start = offset + 4;
			offset = start + length;
			if (offset > data.length) {
				return null;
			}
			if ((data[start - 4] & 0x20) != 0 && length > 0) {
				// Padding: the last byte counts the padding bytes, itself included.
				length -= data[offset - 1] & 0xFF;
				if (length < 0) {
					return null;
				}
			}
			RTCPPacket packet = create(packetType, count);
			if (packet != null) {
				try {
					packet.readPayloadBytes(count, RTPPacket.copy(data, start, length));
				}
				catch (Exception ex) {
					return null;
				}
				packets.add(packet);
			}
		}
		return packets.toArray(new RTCPPacket[0]);
	}

	private static RTCPPacket create(int packetType, int count) {
		switch (packetType) {
			case 200: return new RTCPSrPacket();
			case 201: return new RTCPRrPacket();
			case 202: return new RTCPSdesPacket();
			case 203: return new RTCPByePacket(new long[0]);
			case 204: return new RTCPAppPacket();
			case 205: return count == RTCPGenericNackPacket.FORMAT ? new RTCPGenericNackPacket() : null;
			case 206:
				switch (count) {
					case RTCPPliPacket.FORMAT: return new RTCPPliPacket();
					case RTCPSliPacket.FORMAT: return new RTCPSliPacket();
					case RTCPRpsiPacket.FORMAT: return new RTCPRpsiPacket();
					case RTCPAfbPacket.FORMAT: return new RTCPAfbPacket();
					default: return null;
				}
			default: return null;
		}
	}
}
