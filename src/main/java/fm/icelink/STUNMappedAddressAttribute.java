/*
 * Encodes and decodes the MAPPED-ADDRESS attribute value. Its layout is one unused byte, an
 * address-family byte, a two-byte network-order port, then a 4-byte IPv4 or 16-byte IPv6 address.
 * fromValueBytes parses that layout into a sanitized IP string and a port, and getValueBytes
 * writes it back from the stored fields.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Global;
import fm.IntegerExtensions;

/**
 * Represents an STUN mapped address attribute.
 */
public class STUNMappedAddressAttribute extends STUNAttribute
{
	private String _ipAddress;
	private int _port;

	public static STUNMappedAddressAttribute fromValueBytes(byte[] value)
	{
		AddressType addressType = AddressType.Unknown;

		// At least the four header bytes are needed before the family and port can be read.
		if (value == null || value.length < 4)
		{
			return null;
		}

		// Byte 0 is never read, and only byte 1 selects the family. Any other family value leaves
		// the type Unknown, so null is returned.
		if (value[1] == STUNAddressFamily.getIPv4())
		{
			addressType = AddressType.IPv4;
		}
		else if (value[1] == STUNAddressFamily.getIPv6())
		{
			addressType = AddressType.IPv6;
		}

		if (Global.equals(addressType, AddressType.Unknown))
		{
			return null;
		}
		else
		{
			// The port is bytes 2 and 3 in big-endian order, so 0x0D 0x96 gives 3478.
			int port = BitAssistant.toIntegerFromShortNetwork(value, 2);

			int addressSize = 0;

			if (Global.equals(addressType, AddressType.IPv4))
			{
				addressSize = 4;
			}
			else
			{
				addressSize = 16;
			}

			// An IPv4 value needs at least 8 bytes and an IPv6 value at least 20. Any bytes beyond
			// that are ignored.
			if (value.length < 4 + addressSize)
			{
				return null;
			}

			byte[] ipAddressBytes = BitAssistant.subArray(value, 4, addressSize);

			String ipAddress = fm.StringExtensions.empty;

			try
			{
				ipAddress = TransportAddress.sanitizeIPAddress(LocalNetwork.getAddress(ipAddressBytes));
			}
			catch (Exception e)
			{
				// If the bytes cannot be turned into an address, a blank address of the matching
				// family is stored instead of failing the parse.
				if (Global.equals(addressType, AddressType.IPv4))
				{
					ipAddress = STUNAttribute.getBlankIPv4Address();
				}
				else
				{
					ipAddress = STUNAttribute.getBlankIPv6Address();
				}
			}

			STUNMappedAddressAttribute addr = new STUNMappedAddressAttribute();
			addr.setPort(port);
			addr.setIPAddress(ipAddress);

			return addr;
		}
	}

	/**
	 * Gets the IP address of the STUN mapped address attribute.
	 * @return The IP address.
	 */
	public String getIPAddress()
	{
		return _ipAddress;
	}

	/**
	 * Gets the port of the STUN mapped address attribute.
	 * @return The port.
	 */
	public int getPort()
	{
		return _port;
	}

	/**
	 * Gets the value bytes.
	 * @return The value bytes.
	 */
	@Override
	byte[] getValueBytes()
	{
		ByteCollection value = new ByteCollection();
		// This leading zero is the byte that fromValueBytes skips.
		value.add((byte)0);

		// get the address type
		AddressType addressType = LocalNetwork.getAddressType(getIPAddress());

		// add the correct family
		if (Global.equals(addressType, AddressType.IPv4))
		{
			value.add(STUNAddressFamily.getIPv4());
		}
		else if (Global.equals(addressType, AddressType.IPv6))
		{
			value.add(STUNAddressFamily.getIPv6());
		}

		// add the port
		byte[] portBytes = BitAssistant.getShortBytesFromIntegerNetwork(getPort());
		// Port is written as two big-endian bytes, so 3478 becomes 0x0D 0x96.
		value.addRange(portBytes);

		// add the address
		byte[] addressBytes;

		try
		{
			addressBytes = LocalNetwork.getAddressBytes(getIPAddress());
		}
		catch (Exception e)
		{
			// Unparseable addresses are written as the blank address of the detected family. Any
			// type other than IPv4 gets the IPv6 blank bytes.
			if (Global.equals(addressType, AddressType.IPv4))
			{
				addressBytes = STUNAttribute.getBlankIPv4AddressBytes();
			}
			else
			{
				addressBytes = STUNAttribute.getBlankIPv6AddressBytes();
			}
		}

		value.addRange(addressBytes);

		return value.toArray();
	}

	public void setIPAddress(String value)
	{
		_ipAddress = value;
	}

	public void setPort(int value)
	{
		_port = value;
	}

	public STUNMappedAddressAttribute(String ipAddress, int port)
	{
		// Sanitized the same way fromValueBytes sanitizes, so both creation paths store addresses
		// in one form.
		setIPAddress(TransportAddress.sanitizeIPAddress(ipAddress));
		setPort(port);
	}

	/**
	 * Used by fromValueBytes, which sets port and address itself after construction.
	 */
	private STUNMappedAddressAttribute()
	{
	}

	public String toString()
	{
		return fm.StringExtensions.format("MAPPED-ADDRESS {0}:{1}", getIPAddress(), IntegerExtensions.toString(getPort()));
	}
}
