package fm.icelink;

/**
 * The STUN ICE-CONTROLLED attribute: the sender's 64-bit tie-breaker.
 */
public class STUNIceControlledAttribute extends STUNTieBreakerAttribute
{
	public STUNIceControlledAttribute(long tieBreaker)
	{
		super("ICE-CONTROLLED", tieBreaker);
	}

	public static STUNIceControlledAttribute fromValueBytes(byte[] value)
	{
		return new STUNIceControlledAttribute(fm.BitAssistant.toLongNetwork(value, 0));
	}
}
