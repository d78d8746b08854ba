package fm.icelink;

/**
 * The STUN PRIORITY attribute: the priority a peer-reflexive candidate learned from the check would have,
 * 32 bits unsigned.
 */
public class STUNPriorityAttribute extends STUNAttribute
{
	private long _priority;

	public STUNPriorityAttribute(long priority)
	{
		_priority = priority;
	}

	public static STUNPriorityAttribute fromValueBytes(byte[] value)
	{
		return new STUNPriorityAttribute(fm.BitAssistant.toLongFromIntegerNetwork(value, 0));
	}

	public long getPriority()
	{
		return _priority;
	}

	@Override
	byte[] getValueBytes()
	{
		return fm.BitAssistant.getIntegerBytesFromLongNetwork(_priority);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("PRIORITY {0}", String.valueOf(_priority));
	}
}
