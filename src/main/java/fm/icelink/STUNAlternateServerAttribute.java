package fm.icelink;

/**
 * The STUN ALTERNATE-SERVER attribute, encoded like MAPPED-ADDRESS.
 */
public class STUNAlternateServerAttribute extends STUNMappedAddressAttribute
{
	public STUNAlternateServerAttribute(String ipAddress, int port)
	{
		super(ipAddress, port);
	}

	/**
	 * Null when the value is too short or the address family is unknown.
	 */
	public static STUNAlternateServerAttribute fromValueBytes(byte[] value)
	{
		STUNMappedAddressAttribute address = STUNMappedAddressAttribute.fromValueBytes(value);
		return address == null ? null : new STUNAlternateServerAttribute(address.getIPAddress(), address.getPort());
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("ALTERNATE-SERVER {0}:{1}", getIPAddress(), fm.IntegerExtensions.toString(getPort()));
	}
}
