package fm.icelink;

/**
 * Base of the STUN ICE-CONTROLLED and ICE-CONTROLLING attributes: the sender's 64-bit
 * tie-breaker.
 */
public abstract class STUNTieBreakerAttribute extends STUNAttribute
{
	private String _name;
	private long _tieBreaker;

	protected STUNTieBreakerAttribute(String name, long tieBreaker)
	{
		_name = name;
		_tieBreaker = tieBreaker;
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
		return fm.StringExtensions.format("{0} {1}", _name, String.valueOf(_tieBreaker));
	}
}
