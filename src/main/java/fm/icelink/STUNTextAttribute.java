/*
 * Shared base for attributes whose value is a string: subclasses supply the label and decoded
 * text, and this class encodes the text back to UTF-8 and formats it for display.
 */
package fm.icelink;

import fm.Encoding;

/**
 * Base of the STUN attributes that carry UTF-8 text.
 */
public abstract class STUNTextAttribute extends STUNAttribute
{
	private String _name;
	private String _value;

	protected STUNTextAttribute(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	byte[] getValueBytes()
	{
		// A null value gives null bytes, so callers of getValueBytes must allow for null here.
		return _value == null ? null : Encoding.getUTF8().getBytes(_value);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("{0} {1}", _name, _value);
	}
}
