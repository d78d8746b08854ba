package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A STUN message (RFC 5389): a 20-byte header (type, length, magic cookie, transaction ID) and
 * its attributes. Each method is registered with the classes of its request, response and
 * indication, so a parsed message comes back as its class (for example STUNBindingRequest).
 * MESSAGE-INTEGRITY and FINGERPRINT are written last, in that order, over the bytes before them.
 */
public class STUNMessage
{
	private static final byte[] _magicCookie = { 0x21, 0x12, (byte)0xA4, 0x42 };

	/**
	 * Keyed by method; each value holds the request, response and indication class (null where
	 * the method has none). Guarded by _registeredMessagesLock.
	 */
	private static HashMap<Integer, Class<?>[]> _registeredMessages = new HashMap<Integer, Class<?>[]>();
	private static Object _registeredMessagesLock = new Object();

	static
	{
		registerMessage(0x001, STUNBindingRequest.class, STUNBindingResponse.class, null);
		registerMessage(0x003, STUNAllocateRequest.class, STUNAllocateResponse.class, null);
		registerMessage(0x004, STUNRefreshRequest.class, STUNRefreshResponse.class, null);
		registerMessage(0x006, null, null, STUNSendIndication.class);
		registerMessage(0x007, null, null, STUNDataIndication.class);
		registerMessage(0x008, STUNCreatePermissionRequest.class, STUNCreatePermissionResponse.class, null);
		registerMessage(0x009, STUNChannelBindRequest.class, STUNChannelBindResponse.class, null);
		registerMessage(0x00A, STUNConnectRequest.class, STUNConnectResponse.class, null);
		registerMessage(0x00B, STUNConnectionBindRequest.class, STUNConnectionBindResponse.class, null);
	}

	private int _method;
	private STUNMessageType _messageType;
	private byte[] _transactionId;
	private ArrayList<STUNAttribute> _attributes = new ArrayList<STUNAttribute>();

	/**
	 * A new message of the method with a random transaction ID.
	 */
	protected STUNMessage(int method, STUNMessageType messageType)
	{
		this(method, messageType, Crypto.secureRandom(12));
	}

	protected STUNMessage(int method, STUNMessageType messageType, byte[] transactionId)
	{
		_method = method;
		_messageType = messageType;
		_transactionId = transactionId;
	}

	/**
	 * The 4-byte magic cookie, 0x2112A442.
	 */
	public static byte[] getMagicCookie()
	{
		return _magicCookie;
	}

	/**
	 * Registers the message classes of a method. A request or indication class needs a
	 * constructor without arguments, a response class one that takes the transaction ID and
	 * whether it is a success.
	 */
	static void registerMessage(int method, Class<?> requestType, Class<?> responseType, Class<?> indicationType)
	{
		synchronized (_registeredMessagesLock)
		{
			_registeredMessages.put(method, new Class<?>[] { requestType, responseType, indicationType });
		}
	}

	public STUNMessageType getMessageType()
	{
		return _messageType;
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	/**
	 * The attributes in the order they were set or read.
	 */
	public STUNAttribute[] getAttributes()
	{
		return _attributes.toArray(new STUNAttribute[0]);
	}

	/**
	 * The first attribute of exactly this class, or null.
	 */
	protected STUNAttribute getAttribute(Class<?> type)
	{
		for (STUNAttribute attribute : _attributes)
		{
			if (attribute.getClass() == type)
			{
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Replaces the attributes of exactly this class; null only removes them.
	 */
	protected void setAttribute(Class<?> type, STUNAttribute attribute)
	{
		for (int i = _attributes.size() - 1; i >= 0; i--)
		{
			if (_attributes.get(i).getClass() == type)
			{
				_attributes.remove(i);
			}
		}
		if (attribute != null)
		{
			_attributes.add(attribute);
		}
	}

	public STUNUsernameAttribute getUsername()
	{
		return (STUNUsernameAttribute)getAttribute(STUNUsernameAttribute.class);
	}

	public void setUsername(STUNUsernameAttribute value)
	{
		setAttribute(STUNUsernameAttribute.class, value);
	}

	public STUNRealmAttribute getRealm()
	{
		return (STUNRealmAttribute)getAttribute(STUNRealmAttribute.class);
	}

	public void setRealm(STUNRealmAttribute value)
	{
		setAttribute(STUNRealmAttribute.class, value);
	}

	public STUNNonceAttribute getNonce()
	{
		return (STUNNonceAttribute)getAttribute(STUNNonceAttribute.class);
	}

	public void setNonce(STUNNonceAttribute value)
	{
		setAttribute(STUNNonceAttribute.class, value);
	}

	public STUNMessageIntegrityAttribute getMessageIntegrity()
	{
		return (STUNMessageIntegrityAttribute)getAttribute(STUNMessageIntegrityAttribute.class);
	}

	public void setMessageIntegrity(STUNMessageIntegrityAttribute value)
	{
		setAttribute(STUNMessageIntegrityAttribute.class, value);
	}

	STUNFingerprintAttribute getFingerprint()
	{
		return (STUNFingerprintAttribute)getAttribute(STUNFingerprintAttribute.class);
	}

	public void setFingerprint(STUNFingerprintAttribute value)
	{
		setAttribute(STUNFingerprintAttribute.class, value);
	}

	public STUNErrorCodeAttribute getErrorCode()
	{
		return (STUNErrorCodeAttribute)getAttribute(STUNErrorCodeAttribute.class);
	}

	public void setErrorCode(STUNErrorCodeAttribute value)
	{
		setAttribute(STUNErrorCodeAttribute.class, value);
	}

	public STUNUnknownAttributesAttribute getUnknownAttributes()
	{
		return (STUNUnknownAttributesAttribute)getAttribute(STUNUnknownAttributesAttribute.class);
	}

	public STUNAlternateServerAttribute getAlternateServer()
	{
		return (STUNAlternateServerAttribute)getAttribute(STUNAlternateServerAttribute.class);
	}

	public STUNDataAttribute getData()
	{
		return (STUNDataAttribute)getAttribute(STUNDataAttribute.class);
	}

	public void setData(STUNDataAttribute value)
	{
		setAttribute(STUNDataAttribute.class, value);
	}

	public STUNLifetimeAttribute getLifetime()
	{
		return (STUNLifetimeAttribute)getAttribute(STUNLifetimeAttribute.class);
	}

	public void setLifetime(STUNLifetimeAttribute value)
	{
		setAttribute(STUNLifetimeAttribute.class, value);
	}

	public STUNMappedAddressAttribute getMappedAddress()
	{
		return (STUNMappedAddressAttribute)getAttribute(STUNMappedAddressAttribute.class);
	}

	public STUNXorMappedAddressAttribute getXorMappedAddress()
	{
		return (STUNXorMappedAddressAttribute)getAttribute(STUNXorMappedAddressAttribute.class);
	}

	public STUNXorPeerAddressAttribute getXorPeerAddress()
	{
		return (STUNXorPeerAddressAttribute)getAttribute(STUNXorPeerAddressAttribute.class);
	}

	public STUNXorRelayedAddressAttribute getXorRelayedAddress()
	{
		return (STUNXorRelayedAddressAttribute)getAttribute(STUNXorRelayedAddressAttribute.class);
	}

	public STUNPriorityAttribute getPriority()
	{
		return (STUNPriorityAttribute)getAttribute(STUNPriorityAttribute.class);
	}

	public STUNUseCandidateAttribute getUseCandidate()
	{
		return (STUNUseCandidateAttribute)getAttribute(STUNUseCandidateAttribute.class);
	}

	public STUNIceControlledAttribute getIceControlled()
	{
		return (STUNIceControlledAttribute)getAttribute(STUNIceControlledAttribute.class);
	}

	public STUNIceControllingAttribute getIceControlling()
	{
		return (STUNIceControllingAttribute)getAttribute(STUNIceControllingAttribute.class);
	}

	/**
	 * The message on the wire. MESSAGE-INTEGRITY is the HMAC-SHA1 of the header (its length
	 * reaching the end of MESSAGE-INTEGRITY) and the attributes before it; FINGERPRINT is then
	 * computed with a length that also counts FINGERPRINT.
	 */
	public byte[] getBytes() throws Exception
	{
		ByteCollection body = new ByteCollection();
		for (STUNAttribute attribute : _attributes)
		{
			if (!(attribute instanceof STUNMessageIntegrityAttribute) && !(attribute instanceof STUNFingerprintAttribute))
			{
				body.addRange(attribute.getBytes());
			}
		}
		STUNMessageIntegrityAttribute messageIntegrity = getMessageIntegrity();
		if (messageIntegrity != null)
		{
			byte[] covered = join(getHeaderBytes(body.getCount() + 24), body.toArray());
			body.addRange(messageIntegrity.getBytes(covered));
		}
		STUNFingerprintAttribute fingerprint = getFingerprint();
		if (fingerprint != null)
		{
			byte[] covered = join(getHeaderBytes(body.getCount() + 8), body.toArray());
			body.addRange(fingerprint.getBytes(covered));
		}
		return join(getHeaderBytes(body.getCount()), body.toArray());
	}

	private byte[] getHeaderBytes(int length)
	{
		int type = (_method & 0x000F) | ((_method & 0x0070) << 1) | ((_method & 0x0F80) << 2);
		int messageClass = getClassBits(_messageType);
		type |= ((messageClass & 1) << 4) | ((messageClass & 2) << 7);
		ByteCollection header = new ByteCollection();
		header.addRange(BitAssistant.getShortBytesFromIntegerNetwork(type));
		header.addRange(BitAssistant.getShortBytesFromIntegerNetwork(length));
		header.addRange(_magicCookie);
		header.addRange(_transactionId);
		return header.toArray();
	}

	private static int getClassBits(STUNMessageType messageType)
	{
		if (messageType == STUNMessageType.Indication)
		{
			return 1;
		}
		if (messageType == STUNMessageType.SuccessResponse)
		{
			return 2;
		}
		if (messageType == STUNMessageType.ErrorResponse)
		{
			return 3;
		}
		return 0;
	}

	private static byte[] join(byte[] a, byte[] b)
	{
		byte[] result = new byte[a.length + b.length];
		BitAssistant.copy(a, 0, result, 0, a.length);
		BitAssistant.copy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * The message a datagram holds, or null when it holds no whole STUN message of a registered
	 * method, or one whose FINGERPRINT does not match.
	 */
	public static STUNMessage parseBytes(byte[] buffer)
	{
		IntegerHolder length = new IntegerHolder(0);
		STUNMessage message = parseBytes(buffer, length);
		return (message != null && length.getValue() == buffer.length) ? message : null;
	}

	/**
	 * The message at the start of the buffer, with its length in bytes in the holder; null when
	 * the buffer does not start with a whole STUN message of a registered method (for example
	 * while more of a TCP stream is still to come), or one whose FINGERPRINT does not match.
	 * Attributes of unregistered types are skipped, and so is anything after MESSAGE-INTEGRITY
	 * but FINGERPRINT.
	 */
	public static STUNMessage parseBytes(byte[] buffer, IntegerHolder length)
	{
		length.setValue(0);
		try
		{
			if (buffer == null || buffer.length < 20 || (buffer[0] & 0xC0) != 0 || !BitAssistant.sequencesAreEqual(buffer, 4, _magicCookie, 0, 4))
			{
				return null;
			}
			int type = BitAssistant.toIntegerFromShortNetwork(buffer, 0);
			int bodyLength = BitAssistant.toIntegerFromShortNetwork(buffer, 2);
			if (bodyLength % 4 != 0 || buffer.length < 20 + bodyLength)
			{
				return null;
			}
			int method = (type & 0x000F) | ((type & 0x00E0) >> 1) | ((type & 0x3E00) >> 2);
			int messageClass = ((type >> 4) & 1) | ((type >> 7) & 2);
			STUNMessageType messageType = messageClass == 0 ? STUNMessageType.Request : messageClass == 1 ? STUNMessageType.Indication : messageClass == 2 ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse;
			byte[] transactionId = BitAssistant.subArray(buffer, 8, 12);
			STUNMessage message = create(getMessageClass(method, messageType), messageType, transactionId);
			if (message == null)
			{
				return null;
			}

			byte[] fingerprintType = STUNAttribute.getTypeBytes(STUNFingerprintAttribute.class);
			boolean integrityFound = false;
			int offset = 20;
			while (offset + 4 <= 20 + bodyLength)
			{
				int valueLength = BitAssistant.toIntegerFromShortNetwork(buffer, offset + 2);
				int end = offset + 4 + valueLength;
				if (end > 20 + bodyLength)
				{
					return null;
				}
				boolean isFingerprint = BitAssistant.sequencesAreEqual(buffer, offset, fingerprintType, 0, 2);
				if (!integrityFound || isFingerprint)
				{
					// the bytes before the attribute, with a length that reaches its end
					byte[] covered = BitAssistant.subArray(buffer, 0, offset);
					BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(end + (4 - end % 4) % 4 - 20), 0, covered, 2, 2);
					STUNAttribute attribute = STUNAttribute.parseBytes(BitAssistant.subArray(buffer, offset, end - offset), transactionId, covered);
					if (attribute != null)
					{
						message._attributes.add(attribute);
						integrityFound |= attribute instanceof STUNMessageIntegrityAttribute;
					}
					else if (isFingerprint)
					{
						return null;
					}
				}
				offset = end + (4 - end % 4) % 4;
			}
			length.setValue(20 + bodyLength);
			return message;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static Class<?> getMessageClass(int method, STUNMessageType messageType)
	{
		synchronized (_registeredMessagesLock)
		{
			Class<?>[] types = _registeredMessages.get(method);
			if (types == null)
			{
				return null;
			}
			if (messageType == STUNMessageType.Request)
			{
				return types[0];
			}
			if (messageType == STUNMessageType.Indication)
			{
				return types[2];
			}
			return types[1];
		}
	}

	private static STUNMessage create(Class<?> type, STUNMessageType messageType, byte[] transactionId) throws Exception
	{
		if (type == null)
		{
			return null;
		}
		STUNMessage message;
		if (messageType == STUNMessageType.SuccessResponse || messageType == STUNMessageType.ErrorResponse)
		{
			message = (STUNMessage)type.getDeclaredConstructor(byte[].class, boolean.class).newInstance(transactionId, messageType == STUNMessageType.SuccessResponse);
		}
		else
		{
			message = (STUNMessage)type.getDeclaredConstructor().newInstance();
			message._transactionId = transactionId;
		}
		return message;
	}

	/**
	 * A new message of the same method as messageType's class (a request, response or
	 * indication class), of the given type, with the given transaction ID; null when the method
	 * has no class for that type.
	 */
	public static STUNMessage createSiblingMessage(Class<?> messageType, STUNMessageType siblingType, byte[] transactionId) throws Exception
	{
		Integer method = null;
		synchronized (_registeredMessagesLock)
		{
			for (Integer key : _registeredMessages.keySet())
			{
				for (Class<?> type : _registeredMessages.get(key))
				{
					if (type == messageType)
					{
						method = key;
					}
				}
			}
		}
		return method == null ? null : create(getMessageClass(method, siblingType), siblingType, transactionId);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		for (STUNAttribute attribute : _attributes)
		{
			sb.append(' ').append(attribute.toString());
		}
		return sb.toString();
	}
}
