package fm.icelink;

/**
 * The STUN ICE-CONTROLLING attribute: the sender's 64-bit tie-breaker.
 */
public class STUNIceControllingAttribute extends STUNTieBreakerAttribute
{
	public STUNIceControllingAttribute(long tieBreaker)
	{
		super("ICE-CONTROLLING", tieBreaker);
	}

	public static STUNIceControllingAttribute fromValueBytes(byte[] value)
	{
		return new STUNIceControllingAttribute(fm.BitAssistant.toLongNetwork(value, 0));
	}
}
