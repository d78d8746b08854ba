/*
 * Flag attribute whose presence is its whole meaning: decoding ignores the value bytes and
 * encoding writes a zero-length value.
 */
package fm.icelink;

/**
 * The STUN USE-CANDIDATE attribute, which has no value.
 */
public class STUNUseCandidateAttribute extends STUNAttribute
{
	public STUNUseCandidateAttribute()
	{
	}

	public static STUNUseCandidateAttribute fromValueBytes(byte[] value)
	{
		return new STUNUseCandidateAttribute();
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[0];
	}

	@Override
	public String toString()
	{
		return "USE-CANDIDATE";
	}
}
