package fm.icelink;

/**
 * CRC-32C (Castagnoli polynomial, reflected 0x82F63B78), the checksum of SCTP packets (RFC 4960
 * appendix B).
 */
class CRC32c {

	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78 : crc >>> 1;
			}
			TABLE[i] = crc;
		}
	}

	/**
	 * Gets the CRC-32C of a range of bytes, as an unsigned 32-bit value.
	 */
	public static long compute(byte[] data, int offset, int length) {
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc = (crc >>> 8) ^ TABLE[(crc ^ data[i]) & 0xFF];
		}
		return ~crc & 0xFFFFFFFFL;
	}
}
