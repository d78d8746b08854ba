package fm.icelink;

import fm.Encoding;

/**
 * The STUN USERNAME attribute: UTF-8 text.
 */
public class STUNUsernameAttribute extends STUNAttribute
{
	private String _value;

	public STUNUsernameAttribute(String value)
	{
		_value = value;
	}

	public static STUNUsernameAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNUsernameAttribute(Encoding.getUTF8().getString(value, 0, value.length));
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
		return fm.StringExtensions.format("USERNAME {0}", _value);
	}
}
