/*
 * Converts the connection ID to and from a four-byte network-order value, held in a long so that
 * IDs above 0x7FFFFFFF stay positive.
 */
package fm.icelink;

/**
 * The STUN CONNECTION-ID attribute: a TCP relay connection identifier, 32 bits unsigned.
 */
public class STUNConnectionIdAttribute extends STUNAttribute
{
	private long _connectionId;

	public STUNConnectionIdAttribute(long connectionId)
	{
		_connectionId = connectionId;
	}

	public static STUNConnectionIdAttribute fromValueBytes(byte[] value)
	{
		// Reads only the first four bytes of the value.
		return new STUNConnectionIdAttribute(fm.BitAssistant.toLongFromIntegerNetwork(value, 0));
	}

	public long getConnectionId()
	{
		return _connectionId;
	}

	@Override
	byte[] getValueBytes()
	{
		return fm.BitAssistant.getIntegerBytesFromLongNetwork(_connectionId);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("CONNECTION-ID {0}", String.valueOf(_connectionId));
	}
}
