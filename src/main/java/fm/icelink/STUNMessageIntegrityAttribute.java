/*
 * Holds a MESSAGE-INTEGRITY HMAC-SHA1. When sending, it is computed from a key; when received, it
 * is stored together with the message bytes it covers so that isValid can check it.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;

/**
 * Represents an STUN message integrity attribute
 */
public class STUNMessageIntegrityAttribute extends STUNAttribute
{
	private byte[] _messageBytes;
	private byte[] _valueBytes;
	private byte[] _keyBytes;

	public static STUNMessageIntegrityAttribute fromValueBytes(byte[] value, byte[] messageBytes)
	{
		STUNMessageIntegrityAttribute attr = new STUNMessageIntegrityAttribute();
		attr._valueBytes = value;

		// set the message bytes to the original message
		attr._messageBytes = messageBytes;

		return attr;
	}

	byte[] getBytes(byte[] messageBytes) throws Exception
	{
		if(messageBytes == null)
		{
			throw new Exception("messageBytes cannot be null.");
		}

		// getValueBytes hashes _messageBytes, so they are set only around the super.getBytes()
		// call and cleared afterwards.
		_messageBytes = messageBytes;
		byte[] bytes = super.getBytes();
		_messageBytes = null;

		return bytes;
	}

	byte[] getValueBytes()
	{
		return Crypto.getHmacSha1(_keyBytes, _messageBytes, 0, ArrayExtensions.getLength(_messageBytes));
	}

	public boolean isValid(byte[] keyBytes)
	{
		// Only an attribute created by fromValueBytes has a received value to compare. One made
		// with the key constructor always returns false.
		if (_valueBytes != null)
		{
			byte[] localHashBytes = Crypto.getHmacSha1(keyBytes, _messageBytes, 0, ArrayExtensions.getLength(_messageBytes));

			return BitAssistant.sequencesAreEqual(_valueBytes, localHashBytes);
		}

		return false;
	}

	public STUNMessageIntegrityAttribute(byte[] keyBytes)
	{
		_keyBytes = keyBytes;
	}

	private STUNMessageIntegrityAttribute()
	{
	}

	@Override
	public String toString()
	{
		return "MESSAGE-INTEGRITY";
	}
}
