/*
 * Decodes a NONCE value as UTF-8 over the whole array and hands the name and text to the
 * text-attribute base for encoding.
 */
package fm.icelink;

import fm.Encoding;

/**
 * The STUN NONCE attribute: UTF-8 text.
 */
public class STUNNonceAttribute extends STUNTextAttribute
{
	public STUNNonceAttribute(String value)
	{
		super("NONCE", value);
	}

	public static STUNNonceAttribute fromValueBytes(byte[] value) throws Exception
	{
		return new STUNNonceAttribute(Encoding.getUTF8().getString(value, 0, value.length));
	}
}
