package fm.icelink;

/**
 * The STUN ICE-CONTROLLING attribute: the sender's 64-bit tie-breaker.
 */
public class STUNIceControllingAttribute extends STUNAttribute
{
	private long _tieBreaker;

	public STUNIceControllingAttribute(long tieBreaker)
	{
		_tieBreaker = tieBreaker;
	}

	public static STUNIceControllingAttribute fromValueBytes(byte[] value)
	{
		return new STUNIceControllingAttribute(fm.BitAssistant.toLongNetwork(value, 0));
	}

	public long getTieBreaker()
	{
		return _tieBreaker;
	}

	@Override
	byte[] getValueBytes()
	{
		return fm.Binary.toBytes64(_tieBreaker, false);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("ICE-CONTROLLING {0}", String.valueOf(_tieBreaker));
	}
}
