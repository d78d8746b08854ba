package fm.icelink;

/**
 * The TURN REQUESTED-TRANSPORT attribute: an IP protocol number and three reserved bytes.
 */
public class STUNRequestedTransportAttribute extends STUNAttribute
{
	private byte _protocol;

	public STUNRequestedTransportAttribute(byte protocol)
	{
		_protocol = protocol;
	}

	/**
	 * 17, the IP protocol number of UDP.
	 */
	public static byte getUdpProtocol()
	{
		return 17;
	}

	/**
	 * 6, the IP protocol number of TCP.
	 */
	public static byte getTcpProtocol()
	{
		return 6;
	}

	public static STUNRequestedTransportAttribute fromValueBytes(byte[] value)
	{
		return new STUNRequestedTransportAttribute(value[0]);
	}

	public byte getProtocol()
	{
		return _protocol;
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[] { _protocol, 0, 0, 0 };
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("REQUESTED-TRANSPORT {0}", fm.ByteExtensions.toString(_protocol));
	}
}
