/*
 * Decodes a REALM value as UTF-8 over the whole array and hands the name and text to the
 * text-attribute base for encoding.
 */
package fm.icelink;

import fm.Encoding;

/**
 * The STUN REALM attribute: UTF-8 text.
 */
public class STUNRealmAttribute extends STUNTextAttribute
{
	public STUNRealmAttribute(String value)
	{
		super("REALM", value);
	}

	public static STUNRealmAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNRealmAttribute(Encoding.getUTF8().getString(value, 0, value.length));
	}
}
