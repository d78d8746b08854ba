/*
 * Decodes a USERNAME value as UTF-8 over the whole array and hands the name and text to the
 * text-attribute base for encoding.
 */
package fm.icelink;

import fm.Encoding;

/**
 * The STUN USERNAME attribute: UTF-8 text.
 */
public class STUNUsernameAttribute extends STUNTextAttribute
{
	public STUNUsernameAttribute(String value)
	{
		super("USERNAME", value);
	}

	public static STUNUsernameAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNUsernameAttribute(Encoding.getUTF8().getString(value, 0, value.length));
	}
}
