package fm.icelink;

import fm.Encoding;

/**
 * The STUN NONCE attribute: UTF-8 text.
 */
public class STUNNonceAttribute extends STUNAttribute
{
	private String _value;

	public STUNNonceAttribute(String value)
	{
		_value = value;
	}

	public static STUNNonceAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNNonceAttribute(Encoding.getUTF8().getString(value, 0, value.length));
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
		return fm.StringExtensions.format("NONCE {0}", _value);
	}
}
