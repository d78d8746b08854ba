package fm.icelink;

import java.util.zip.CRC32;

/**
 * The STUN FINGERPRINT attribute: the CRC-32 of the message before it, XORed with 0x5354554e.
 * The message bytes it covers carry a length that counts the fingerprint (see STUNMessage).
 */
public class STUNFingerprintAttribute extends STUNAttribute
{
	private byte[] _messageBytes;

	public STUNFingerprintAttribute()
	{
	}

	/**
	 * Refuses a value that does not match the message bytes it covers.
	 */
	public static STUNFingerprintAttribute fromValueBytes(byte[] value, byte[] messageBytes) throws Exception
	{
		if (!fm.BitAssistant.sequencesAreEqual(value, computeValue(messageBytes)))
		{
			throw new Exception("FINGERPRINT does not match the message.");
		}
		return new STUNFingerprintAttribute();
	}

	byte[] getBytes(byte[] messageBytes) throws Exception
	{
		_messageBytes = messageBytes;
		byte[] bytes = super.getBytes();
		_messageBytes = null;
		return bytes;
	}

	@Override
	byte[] getValueBytes()
	{
		return computeValue(_messageBytes);
	}

	private static byte[] computeValue(byte[] messageBytes)
	{
		CRC32 crc = new CRC32();
		crc.update(messageBytes, 0, messageBytes.length);
		return fm.BitAssistant.getIntegerBytesFromLongNetwork(crc.getValue() ^ 0x5354554eL);
	}

	@Override
	public String toString()
	{
		return "FINGERPRINT";
	}
}
