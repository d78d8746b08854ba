/*
 * Presence alone carries the meaning: fromValueBytes ignores its input and getValueBytes returns a
 * zero-length value.
 */
package fm.icelink;

/**
 * The STUN DONT-FRAGMENT attribute, which has no value.
 */
public class STUNDontFragmentAttribute extends STUNAttribute
{
	public STUNDontFragmentAttribute()
	{
	}

	public static STUNDontFragmentAttribute fromValueBytes(byte[] value)
	{
		return new STUNDontFragmentAttribute();
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[0];
	}

	@Override
	public String toString()
	{
		return "DONT-FRAGMENT";
	}
}
