package fm.icelink;

/**
 * The STUN ICE-CONTROLLED attribute: the sender's 64-bit tie-breaker.
 */
public class STUNIceControlledAttribute extends STUNAttribute
{
	private long _tieBreaker;

	public STUNIceControlledAttribute(long tieBreaker)
	{
		_tieBreaker = tieBreaker;
	}

	public static STUNIceControlledAttribute fromValueBytes(byte[] value)
	{
		return new STUNIceControlledAttribute(fm.BitAssistant.toLongNetwork(value, 0));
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
		return fm.StringExtensions.format("ICE-CONTROLLED {0}", String.valueOf(_tieBreaker));
	}
}
