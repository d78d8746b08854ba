/*
 * Keeps one address-family byte, reading it from the first value byte and writing it back padded
 * to a four-byte value.
 */
package fm.icelink;

/**
 * The TURN REQUESTED-ADDRESS-FAMILY attribute: a STUNAddressFamily value and three reserved
 * bytes.
 */
public class STUNRequestedAddressFamilyAttribute extends STUNAttribute
{
	private byte _family;

	public STUNRequestedAddressFamilyAttribute(byte family)
	{
		_family = family;
	}

	public static STUNRequestedAddressFamilyAttribute fromValueBytes(byte[] value)
	{
		// Only byte 0 is read, and the three reserved bytes are ignored; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return new STUNRequestedAddressFamilyAttribute(value[0]);
	}

	@Override
	byte[] getValueBytes()
	{
		// Zero padding fills the reserved bytes, so the encoded value is always four bytes long.
		return new byte[] { _family, 0, 0, 0 };
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("REQUESTED-ADDRESS-FAMILY {0}", fm.ByteExtensions.toString(_family));
	}
}
