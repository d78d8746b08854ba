/*
 * Reuses the XOR-PEER-ADDRESS encoding and changes only the label that toString prints. Decoding
 * first builds a peer-address object, then copies its IP address and port into a relayed-address
 * object.
 */
package fm.icelink;

/**
 * The STUN XOR-RELAYED-ADDRESS attribute, encoded like XOR-PEER-ADDRESS.
 */
public class STUNXorRelayedAddressAttribute extends STUNXorPeerAddressAttribute
{
	public STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(ipAddress, port, transactionId);
	}

	/**
	 * Null when the address family is unknown.
	 */
	public static STUNXorRelayedAddressAttribute fromValueBytes(byte[] value, byte[] transactionId)
	{
		STUNXorPeerAddressAttribute address = STUNXorPeerAddressAttribute.fromValueBytes(value, transactionId);
		// The transaction ID used for decoding is also kept on the new object for re-encoding. A
		// null result from the base decode passes straight through.
		return address == null ? null : new STUNXorRelayedAddressAttribute(address.getIPAddress(), address.getPort(), transactionId);
	}

	@Override
	public String toString()
	{
		return fm.StringExtensions.format("XOR-RELAYED-ADDRESS {0}:{1}", getIPAddress(), fm.IntegerExtensions.toString(getPort()));
	}
}
