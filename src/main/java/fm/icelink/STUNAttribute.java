/*
 * Maps STUN attribute classes to two-byte wire types, and turns attributes into and out of their
 * type-length-value byte form. A static registry holds, for each class, its type bytes and a
 * creation delegate. The registry is keyed by class name and guarded by one lock object, and the
 * static initializer fills it before any other use. Serializing runs getBytes, then the subclass's
 * getValueBytes, then getTypeBytes for the registry lookup. Parsing runs parseBytes, then
 * createAttribute, then the matching delegate, a private create helper and the subclass's
 * fromValueBytes. The XOR helpers mask address and port bytes in place with the magic cookie and
 * transaction ID.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Subclasses supply only getValueBytes. They must be registered, directly or through a registered
 * superclass, before getBytes can serialize them.
 */
public abstract class STUNAttribute
{
	/**
	 * Keyed by Class.getName(), so registering the same class again replaces its entry. Each value
	 * pairs the two type bytes with the delegate that parses that type.
	 */
	private static HashMap<String, STUNAttributeRegistration> _registeredAttributes;
	/**
	 * The single monitor for every read and write of the registry, including the scan in
	 * createAttribute.
	 */
	private static Object _registeredAttributesLock;
	/**
	 * The all-zero placeholder addresses reach subclasses only through protected getters. The
	 * string form and byte form of each are set together in the static initializer.
	 */
	private static String _blankIPv4Address;

	protected static String getBlankIPv4Address()
	{
		return _blankIPv4Address;
	}

	private static void setBlankIPv4Address(String value)
	{
		_blankIPv4Address = value;
	}

	private static byte[] _blankIPv4AddressBytes;

	protected static byte[] getBlankIPv4AddressBytes()
	{
		return _blankIPv4AddressBytes;
	}

	private static void setBlankIPv4AddressBytes(byte[] value)
	{
		_blankIPv4AddressBytes = value;
	}

	private static String _blankIPv6Address;

	protected static String getBlankIPv6Address()
	{
		return _blankIPv6Address;
	}

	private static void setBlankIPv6Address(String value)
	{
		_blankIPv6Address = value;
	}

	private static byte[] _blankIPv6AddressBytes;

	protected static byte[] getBlankIPv6AddressBytes()
	{
		return _blankIPv6AddressBytes;
	}

	private static void setBlankIPv6AddressBytes(byte[] value)
	{
		_blankIPv6AddressBytes = value;
	}

	/**
	 * The map and lock are created before any registerAttribute call, because registerAttribute
	 * synchronizes on the lock and writes to the map. Moving them later would make the first
	 * registration throw a NullPointerException.
	 */
	static
	{
		_registeredAttributes = new HashMap<String, STUNAttributeRegistration>();
		_registeredAttributesLock = new Object();
		STUNAttribute.setBlankIPv4AddressBytes(new byte[] { 0x00, 0x00, 0x00, 0x00 });
		STUNAttribute.setBlankIPv4Address("0.0.0.0");
		STUNAttribute.setBlankIPv6AddressBytes(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
		STUNAttribute.setBlankIPv6Address("0:0:0:0:0:0:0:0");

		// **** BEGIN Comprehension Required ****

		// 0x0001: MAPPED-ADDRESS
		STUNAttribute.registerAttribute(STUNMappedAddressAttribute.class, true, (byte)1,
			new STUNAttributeCreationDelegate() {

				// Every delegate in this block has this shape. Any exception from the subclass
				// parser is swallowed and null is returned, so a malformed value comes back as
				// null from createAttribute and parseBytes rather than as an exception.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNMappedAddressAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0006: USERNAME
		STUNAttribute.registerAttribute(STUNUsernameAttribute.class, true, (byte)6,
			new STUNAttributeCreationDelegate() {

				// The registered type becomes {0x00, 0x06}. Comprehension required leaves the high
				// byte at 0x00, and the low byte is the passed (byte)6.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNUsernameAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0008: MESSAGE-INTEGRITY
		STUNAttribute.registerAttribute(STUNMessageIntegrityAttribute.class, true, (byte)8,
			new STUNAttributeCreationDelegate() {

				// Unlike most delegates, this one passes the whole message bytes to the parser as
				// well as the value bytes.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNMessageIntegrityAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0009: ERROR-CODE
		STUNAttribute.registerAttribute(STUNErrorCodeAttribute.class, true, (byte)9,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNErrorCodeAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x000a: UNKNOWN-ATTRIBUTES
		STUNAttribute.registerAttribute(STUNUnknownAttributesAttribute.class, true, (byte)10,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNUnknownAttributesAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0014: REALM
		STUNAttribute.registerAttribute(STUNRealmAttribute.class, true, (byte)20,
			new STUNAttributeCreationDelegate() {

				// (byte)20 is 0x14, so the registered type is {0x00, 0x14}. The hex in each
				// heading comment equals the decimal cast plus 0x80 when optional.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNRealmAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0015: NONCE
		STUNAttribute.registerAttribute(STUNNonceAttribute.class, true, (byte)21,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNNonceAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0016: XOR-RELAYED-ADDRESS
		STUNAttribute.registerAttribute(STUNXorRelayedAddressAttribute.class, true, (byte)22,
			new STUNAttributeCreationDelegate() {

				// Address attributes in XOR form also receive the transaction ID, which their
				// parsers can use together with xorIPAddress and xorPort.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNXorRelayedAddressAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0020: XOR-MAPPED-ADDRESS
		STUNAttribute.registerAttribute(STUNXorMappedAddressAttribute.class, true, (byte)32,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNXorMappedAddressAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// **** END Comprehension Required ****

		// **** BEGIN Comprehension Optional ****

		// 0x8022: SOFTWARE
		STUNAttribute.registerAttribute(STUNSoftwareAttribute.class, false, (byte)34,
			new STUNAttributeCreationDelegate() {

				// Comprehension optional sets the high byte to 0x80, giving {0x80, 0x22}.
				// RESERVATION-TOKEN passes the same (byte)34 as required and gets {0x00, 0x22}, so
				// the two stay distinct.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNSoftwareAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x8023: ALTERNATE-SERVER
		STUNAttribute.registerAttribute(STUNAlternateServerAttribute.class, false, (byte)35,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNAlternateServerAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x8028: FINGERPRINT
		STUNAttribute.registerAttribute(STUNFingerprintAttribute.class, false, (byte)40,
			new STUNAttributeCreationDelegate() {

				// Like MESSAGE-INTEGRITY, this parser receives the message bytes along with the
				// value.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNFingerprintAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// **** END Comprehension Optional ****

		// **** BEGIN ICE Attributes ****

		// 0x0024: PRIORITY
		STUNAttribute.registerAttribute(STUNPriorityAttribute.class, true, (byte)36,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNPriorityAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0025: USE-CANDIDATE
		STUNAttribute.registerAttribute(STUNUseCandidateAttribute.class, true, (byte)37,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNUseCandidateAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x8029: ICE-CONTROLLED
		STUNAttribute.registerAttribute(STUNIceControlledAttribute.class, false, (byte)41,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNIceControlledAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x802a: ICE-CONTROLLING
		STUNAttribute.registerAttribute(STUNIceControllingAttribute.class, false, (byte)42,
			new STUNAttributeCreationDelegate() {

				// Registers {0x80, 0x2a}. CONNECTION-ID later passes the same (byte)42 as required
				// and gets {0x00, 0x2a}, so createAttribute's byte comparison tells them apart.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNIceControllingAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// **** END ICE Attributes ****

		// **** BEGIN TURN Attributes ****

		// 0x000c: CHANNEL-NUMBER
		STUNAttribute.registerAttribute(STUNChannelNumberAttribute.class, true, (byte)12,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNChannelNumberAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x000d: LIFETIME
		STUNAttribute.registerAttribute(STUNLifetimeAttribute.class, true, (byte)13,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNLifetimeAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0012: XOR-PEER-ADDRESS
		STUNAttribute.registerAttribute(STUNXorPeerAddressAttribute.class, true, (byte)18,
			new STUNAttributeCreationDelegate() {

				// Like the other XOR address types, this one hands the transaction ID to its
				// parser.
				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNXorPeerAddressAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0013: DATA
		STUNAttribute.registerAttribute(STUNDataAttribute.class, true, (byte)19,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNDataAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0018: EVEN-PORT
		STUNAttribute.registerAttribute(STUNEvenPortAttribute.class, true, (byte)24,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNEvenPortAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0019: REQUESTED-TRANSPORT
		STUNAttribute.registerAttribute(STUNRequestedTransportAttribute.class, true, (byte)25,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNRequestedTransportAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x001a: DONT-FRAGMENT
		STUNAttribute.registerAttribute(STUNDontFragmentAttribute.class, true, (byte)26,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNDontFragmentAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0022: RESERVATION-TOKEN
		STUNAttribute.registerAttribute(STUNReservationTokenAttribute.class, true, (byte)34,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNReservationTokenAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x002a: CONNECTION-ID
		STUNAttribute.registerAttribute(STUNConnectionIdAttribute.class, true, (byte)42,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNConnectionIdAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// 0x0017: REQUESTED-ADDRESS-FAMILY
		STUNAttribute.registerAttribute(STUNRequestedAddressFamilyAttribute.class, true, (byte)23,
			new STUNAttributeCreationDelegate() {

				public STUNAttribute invoke(STUNAttributeCreationArgs args)
				{
					STUNAttribute attribute = null;
					try {
						attribute = STUNAttribute.createSTUNRequestedAddressFamilyAttribute(args);
					}
					catch(Exception ex) {
					}
					return attribute;
				}
			});

		// **** END TURN Attributes ****
	}

	/**
	 * Protected, so instances come only from subclasses.
	 */
	protected STUNAttribute()
	{
	}

	/**
	 * Returns the value alone, without header or padding. It may return null, in which case
	 * getBytes emits a 4-byte header with length 0 and no padding.
	 */
	abstract byte[] getValueBytes();

	/**
	 * Builds the type (2 bytes), the network-order length (2 bytes) and the value, then zero-pads
	 * the whole buffer to a multiple of 4. The length field holds the unpadded value length. For
	 * example, a 5-byte value gives 4 + 5 = 9 bytes, padded with 3 zeros to 12, and the length
	 * field still reads 5.
	 */
	public byte[] getBytes()
		throws Exception
	{
		ByteCollection buffer = new ByteCollection();
		byte[] typeBytes = null;
		byte[] bytes = null;
		byte[] valueBytes = getValueBytes();
		// The lookup uses the runtime class, so a subclass of a registered class is written with
		// its parent's type. A chain with no registration throws below.
		typeBytes = STUNAttribute.getTypeBytes(this.getClass());
		if (typeBytes == null) {
			throw new Exception("Attribute type unknown. See STUNAttribute.RegisterAttribute to register the attribute type.");
		}
		buffer.addRange(typeBytes);
		int valueLength = 0;
		if (valueBytes != null) {
			valueLength = ArrayExtensions.getLength(valueBytes);
		}
		int length = valueLength;
		buffer.addRange(BitAssistant.getShortBytesFromIntegerNetwork(length));
		if (valueBytes != null) {
			buffer.addRange(valueBytes);
			// attributes are padded to the nearest 32 bits
			while (buffer.getCount() % 4 > 0) {
				buffer.add((byte)0);
			}
		}
		bytes = buffer.toArray();
		return bytes;
	}

	/**
	 * Reads the length field at offset 2 in network byte order. It returns -1 when fewer than 4
	 * bytes are given, so callers can tell a missing header from a zero length.
	 */
	static short getLength(byte[] bytes)
	{
		short length = -1;
		if (ArrayExtensions.getLength(bytes) >= 4) {
			length = (short)BitAssistant.toShortNetwork(bytes, 2);
		}
		return length;
	}

	/**
	 * Tries the exact class name first under the lock, then recurses up the superclass chain
	 * outside it. Reaching Object, whose superclass is null, without a match returns null.
	 */
	public static byte[] getTypeBytes(Class type)
	{
		STUNAttributeRegistration registration = null;

		synchronized (_registeredAttributesLock) {
			// The Holder works as an out parameter for tryGetValue. Its value is used only when
			// found is true.
			Holder<STUNAttributeRegistration> registrationHolder = new Holder<STUNAttributeRegistration>(registration);
			boolean found = HashMapExtensions.tryGetValue(_registeredAttributes, type.getName(), registrationHolder);
			registration = registrationHolder.getValue();
			if (found) {
				return registration.getTypeBytes();
			}
		}

		Class baseType = type.getSuperclass();
		if (baseType != null) {
			// fall back to the registration of the base class
			return STUNAttribute.getTypeBytes(baseType);
		}
		return null;
	}

	/**
	 * Expects bytes to start at an attribute header: bytes 0–1 are the type, 2–3 the network-order
	 * length, and the value starts at 4. Only length value bytes are taken, so padding or
	 * following attributes are ignored. For example, header {0x00, 0x06, 0x00, 0x05} takes bytes
	 * 4–8 as a USERNAME value.
	 */
	public static STUNAttribute parseBytes(byte[] bytes, byte[] transactionId, byte[] messageBytes)
	{
		byte[] typeBytes = null;
		int length = 0;
		byte[] valueBytes = null;
		STUNAttribute attribute = null;
		typeBytes = BitAssistant.subArray(bytes, 0, 2);
		length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
		valueBytes = BitAssistant.subArray(bytes, 4, length);
		// typeBytes[0] is the comprehension byte set by registerAttribute, and typeBytes[1] is the
		// low type byte.
		attribute = STUNAttribute.createAttribute(typeBytes[0], typeBytes[1], valueBytes, transactionId, messageBytes);
		if (attribute == null) {
			attribute = null;
		}
		return attribute;
	}

	/**
	 * Scans every registration in turn, comparing type bytes, and returns the attribute built by
	 * the first match's delegate. That delegate runs while the lock is held. The method returns
	 * null when no registration has these bytes or when the delegate's parser failed.
	 */
	public static STUNAttribute createAttribute(byte type1, byte type2, byte[] valueBytes, byte[] transactionId, byte[] messageBytes)
	{
		STUNAttribute attribute = null;
		STUNAttributeRegistration registration = null;
		byte[] typeBytes = { type1, type2 };

		synchronized (_registeredAttributesLock) {

			for (String type : HashMapExtensions.getKeys(_registeredAttributes)) {
				registration = HashMapExtensions.getItem(_registeredAttributes).get(type);
				if (BitAssistant.sequencesAreEqual(registration.getTypeBytes(), typeBytes)) {
					// Each call gets a fresh args object, which bundles the value with the
					// transaction ID and message bytes that some parsers need.
					attribute = registration.getCreationDelegate().invoke(new STUNAttributeCreationArgs(valueBytes, transactionId, messageBytes));
					return attribute;
				}
			}
		}

		return attribute;
	}

	/**
	 * Masks in place. The leading bytes, as many as the magic cookie has, are XORed with the
	 * cookie, and any bytes beyond that are XORed with the transaction ID. Applying it twice
	 * restores the input, so the same call both encodes and decodes. The address must be at least
	 * as long as the cookie, and a longer one must cover the cookie plus the whole transaction ID.
	 */
	static void xorIPAddress(byte[] ipAddressBytes, byte[] transactionId)
	{
		int index = 0;

		// xor everything with the magic cookie first
		for (index = 0; index < ArrayExtensions.getLength(STUNMessage.getMagicCookie()); index++) {
			ipAddressBytes[index] = (byte)(ipAddressBytes[index] ^ STUNMessage.getMagicCookie()[index]);
		}

		// if the address is longer than the magic cookie (IPv6)...
		if (ArrayExtensions.getLength(ipAddressBytes) > ArrayExtensions.getLength(STUNMessage.getMagicCookie())) {
			// ...then xor the remaining bytes with the transaction ID
			for (index = 0; index < ArrayExtensions.getLength(transactionId); index++) {
				ipAddressBytes[ArrayExtensions.getLength(STUNMessage.getMagicCookie()) + index] = (byte)(ipAddressBytes[ArrayExtensions.getLength(STUNMessage.getMagicCookie()) + index] ^ transactionId[index]);
			}
		}
	}

	/**
	 * XORs each port byte in place with the cookie byte at the same index, so portBytes must be no
	 * longer than the cookie. As with addresses, a second call undoes the first.
	 */
	static void xorPort(byte[] portBytes, byte[] transactionId)
	{
		for (int i = 0; i < ArrayExtensions.getLength(portBytes); i++) {
			portBytes[i] = (byte)(portBytes[i] ^ STUNMessage.getMagicCookie()[i]);
		}
	}

	/**
	 * Removes the entry by class name under the lock and returns whatever HashMapExtensions.remove
	 * reports. Subclasses that got their type through getTypeBytes' superclass fallback lose it as
	 * well.
	 */
	static boolean unregisterAttribute(Class type)
	{
		synchronized (_registeredAttributesLock) {
			return HashMapExtensions.remove(_registeredAttributes, type.getName());
		}
	}

	/**
	 * The high type byte encodes comprehension: 0x00 when required, 0x80 when optional, and type2
	 * becomes the low byte. For example, (byte)41 optional gives {0x80, 0x29}. An existing entry
	 * for the same class name is overwritten.
	 */
	static void registerAttribute(Class type, boolean comprehensionRequired, byte type2, STUNAttributeCreationDelegate creationDelegate)
	{
		synchronized (_registeredAttributesLock) {
			byte typeLeft = 0x00;

			if (!comprehensionRequired) {
				typeLeft = (byte)0x80;
			}

			byte[] typeBytes = { typeLeft, type2 };
			HashMapExtensions.getItem(_registeredAttributes).put(type.getName(), new STUNAttributeRegistration(typeBytes, creationDelegate));
		}
	}

	/**
	 * These helpers adapt STUNAttributeCreationArgs to each subclass's fromValueBytes. Those
	 * declared throws Exception rely on the delegate's catch to turn a failure into null.
	 */
	private static STUNAttribute createSTUNMappedAddressAttribute(STUNAttributeCreationArgs args)
	{
		return STUNMappedAddressAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNUsernameAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNUsernameAttribute.fromValueBytes(args.getValueBytes());
	}

	/**
	 * Passes both the value and the message bytes, matching the two-argument fromValueBytes of
	 * this type.
	 */
	private static STUNAttribute createSTUNMessageIntegrityAttribute(STUNAttributeCreationArgs args)
	{
		return STUNMessageIntegrityAttribute.fromValueBytes(args.getValueBytes(), args.getMessageBytes());
	}

	private static STUNAttribute createSTUNErrorCodeAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNErrorCodeAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNUnknownAttributesAttribute(STUNAttributeCreationArgs args)
	{
		return STUNUnknownAttributesAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNRealmAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNRealmAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNNonceAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNNonceAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNXorRelayedAddressAttribute(STUNAttributeCreationArgs args)
	{
		return STUNXorRelayedAddressAttribute.fromValueBytes(args.getValueBytes(), args.getTransactionId());
	}

	private static STUNAttribute createSTUNXorMappedAddressAttribute(STUNAttributeCreationArgs args)
	{
		return STUNXorMappedAddressAttribute.fromValueBytes(args.getValueBytes(), args.getTransactionId());
	}

	private static STUNAttribute createSTUNSoftwareAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNSoftwareAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNAlternateServerAttribute(STUNAttributeCreationArgs args)
	{
		return STUNAlternateServerAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNFingerprintAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		// Declared to throw, so a failing parse here ends as a null attribute through the
		// FINGERPRINT delegate's catch.
		return STUNFingerprintAttribute.fromValueBytes(args.getValueBytes(), args.getMessageBytes());
	}

	private static STUNAttribute createSTUNPriorityAttribute(STUNAttributeCreationArgs args)
	{
		return STUNPriorityAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNUseCandidateAttribute(STUNAttributeCreationArgs args)
	{
		return STUNUseCandidateAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNIceControlledAttribute(STUNAttributeCreationArgs args)
	{
		return STUNIceControlledAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNIceControllingAttribute(STUNAttributeCreationArgs args)
	{
		return STUNIceControllingAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNChannelNumberAttribute(STUNAttributeCreationArgs args)
	{
		return STUNChannelNumberAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNLifetimeAttribute(STUNAttributeCreationArgs args)
	{
		return STUNLifetimeAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNXorPeerAddressAttribute(STUNAttributeCreationArgs args)
	{
		return STUNXorPeerAddressAttribute.fromValueBytes(args.getValueBytes(), args.getTransactionId());
	}

	private static STUNAttribute createSTUNDataAttribute(STUNAttributeCreationArgs args)
	{
		return STUNDataAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNEvenPortAttribute(STUNAttributeCreationArgs args)
	{
		return STUNEvenPortAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNRequestedTransportAttribute(STUNAttributeCreationArgs args)
	{
		return STUNRequestedTransportAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNDontFragmentAttribute(STUNAttributeCreationArgs args)
	{
		return STUNDontFragmentAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNReservationTokenAttribute(STUNAttributeCreationArgs args)
		throws Exception
	{
		return STUNReservationTokenAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNConnectionIdAttribute(STUNAttributeCreationArgs args)
	{
		return STUNConnectionIdAttribute.fromValueBytes(args.getValueBytes());
	}

	private static STUNAttribute createSTUNRequestedAddressFamilyAttribute(STUNAttributeCreationArgs args)
	{
		// Like most helpers, this one forwards only the value bytes; neither the transaction ID
		// nor the message bytes are used for this type.
		return STUNRequestedAddressFamilyAttribute.fromValueBytes(args.getValueBytes());
	}
}
