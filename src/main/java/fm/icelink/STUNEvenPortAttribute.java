package fm.icelink;

/**
 * The TURN EVEN-PORT attribute: one byte whose top bit asks the server to reserve the next higher
 * port as well.
 */
public class STUNEvenPortAttribute extends STUNAttribute
{
	boolean _reserveNextHigher;

	public STUNEvenPortAttribute(boolean reserveNextHigher)
	{
		_reserveNextHigher = reserveNextHigher;
	}

	public static STUNEvenPortAttribute fromValueBytes(byte[] value)
	{
		return new STUNEvenPortAttribute(value.length > 0 && (value[0] & 0x80) != 0);
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[] { (byte)(_reserveNextHigher ? 0x80 : 0x00) };
	}

	@Override
	public String toString()
	{
		return _reserveNextHigher ? "EVEN-PORT R" : "EVEN-PORT";
	}
}
