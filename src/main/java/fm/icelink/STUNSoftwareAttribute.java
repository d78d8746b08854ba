/*
 * Decodes a SOFTWARE value as UTF-8 over the whole array and hands the name and text to the
 * text-attribute base for encoding.
 */
package fm.icelink;

import fm.Encoding;

/**
 * The STUN SOFTWARE attribute: UTF-8 text.
 */
public class STUNSoftwareAttribute extends STUNTextAttribute
{
	public STUNSoftwareAttribute(String value)
	{
		super("SOFTWARE", value);
	}

	public static STUNSoftwareAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNSoftwareAttribute(Encoding.getUTF8().getString(value, 0, value.length));
	}
}
