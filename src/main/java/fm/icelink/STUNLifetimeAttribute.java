/*
 * Converts the lifetime in seconds to and from a four-byte network-order value.
 */
package fm.icelink;

/**
 * The STUN LIFETIME attribute: the allocation lifetime in seconds, 32 bits.
 */
public class STUNLifetimeAttribute extends STUNAttribute
{
	private int _lifetime;

	public STUNLifetimeAttribute(int lifetime)
	{
		_lifetime = lifetime;
	}

	public static STUNLifetimeAttribute fromValueBytes(byte[] value)
	{
		// The unsigned 32-bit read is cast to int, so values above 0x7FFFFFFF come out negative;
		// for example, 0xFFFFFFFF becomes -1.
		return new STUNLifetimeAttribute((int)fm.BitAssistant.toLongFromIntegerNetwork(value, 0));
	}

	public int getLifetime()
	{
		return _lifetime;
	}

	@Override
	byte[] getValueBytes()
	{
		return fm.BitAssistant.getIntegerBytesFromLongNetwork(_lifetime);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("LIFETIME {0}", String.valueOf(_lifetime));
	}
}
