package fm.icelink;

import fm.Encoding;

/**
 * The STUN REALM attribute: UTF-8 text.
 */
public class STUNRealmAttribute extends STUNAttribute
{
	private String _value;

	public STUNRealmAttribute(String value)
	{
		_value = value;
	}

	public static STUNRealmAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNRealmAttribute(Encoding.getUTF8().getString(value, 0, value.length));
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
		return fm.StringExtensions.format("REALM {0}", _value);
	}
}
