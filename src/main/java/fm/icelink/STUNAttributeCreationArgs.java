package fm.icelink;

/**
 * What an attribute factory is given: the attribute's value bytes, the message's transaction ID,
 * and the message bytes before the attribute with a length that reaches the attribute's end (the
 * bytes MESSAGE-INTEGRITY and FINGERPRINT cover).
 */
public class STUNAttributeCreationArgs
{
	private byte[] _valueBytes;
	private byte[] _transactionId;
	private byte[] _messageBytes;

	public STUNAttributeCreationArgs(byte[] valueBytes, byte[] transactionId, byte[] messageBytes)
	{
		_valueBytes = valueBytes;
		_transactionId = transactionId;
		_messageBytes = messageBytes;
	}

	public byte[] getValueBytes()
	{
		return _valueBytes;
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	public byte[] getMessageBytes()
	{
		return _messageBytes;
	}
}
