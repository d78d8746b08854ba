package fm.icelink;

/**
 * The TURN RESERVATION-TOKEN attribute: an 8-byte token for a port the server keeps reserved.
 */
public class STUNReservationTokenAttribute extends STUNAttribute
{
	private byte[] _token;

	public STUNReservationTokenAttribute(byte[] token)
	{
		_token = token;
	}

	public static STUNReservationTokenAttribute fromValueBytes(byte[] value) throws Exception
	{
		if (value.length != 8)
		{
			throw new Exception("RESERVATION-TOKEN must be 8 bytes.");
		}
		return new STUNReservationTokenAttribute(value);
	}

	public byte[] getToken()
	{
		return _token;
	}

	@Override
	byte[] getValueBytes()
	{
		return _token;
	}

	@Override
	public String toString()
	{
		return "RESERVATION-TOKEN";
	}
}
