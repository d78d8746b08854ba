package fm.icelink;

import fm.Encoding;

/**
 * The STUN SOFTWARE attribute: UTF-8 text.
 */
public class STUNSoftwareAttribute extends STUNAttribute
{
	private String _value;

	public STUNSoftwareAttribute(String value)
	{
		_value = value;
	}

	public static STUNSoftwareAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNSoftwareAttribute(Encoding.getUTF8().getString(value, 0, value.length));
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	byte[] getValueBytes()
	{
		return _value == null ? null : Encoding.getUTF8().getBytes(_value);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("SOFTWARE {0}", _value);
	}
}
