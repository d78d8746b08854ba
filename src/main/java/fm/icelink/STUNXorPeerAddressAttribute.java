package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Global;
import fm.IntegerExtensions;

/** 
 * A <see cref="STUNXorPeerAddressAttribute"/> represents the XOR-PEER-ADDRESS STUN attribute.
 */
public class STUNXorPeerAddressAttribute extends STUNAttribute
{

    /** 
     * Creates a transport address attribute from an attribute value.
     * @param bytes The attribute value bytes.
     * @param transactionId The transaction ID.
     * @return A transport address attribute.
     */
    public static STUNXorPeerAddressAttribute fromValueBytes(byte[] bytes, byte[] transactionId)
    {
        // Byte 0 is reserved, so the address family is read from byte 1; getValueBytes writes a
        // zero there.
        AddressType addressType = AddressType.Unknown;
        if (bytes[1] == STUNAddressFamily.getIPv4())
        {
            addressType = AddressType.IPv4;
        }
        else if (bytes[1] == STUNAddressFamily.getIPv6())
        {
            addressType = AddressType.IPv6;
        }

        // Check the address type.
        if (Global.equals(addressType, AddressType.Unknown))
        {
            // An unrecognized family yields null rather than an exception, so callers must check
            // for null.
            return null;
        }
        
        // Read the port from the buffer.
        byte[] portBytes = BitAssistant.subArray(bytes, 2, 2);
        // The port is stored XOR-encoded and has to be decoded before it is converted. Using the
        // same transaction ID that getValueBytes used restores the value, because XOR is its own
        // inverse.
        xorPort(portBytes, transactionId);
        int port = BitAssistant.toIntegerFromShortNetwork(portBytes, 0);

        // Read the IP address bytes.
        int addressLength = Global.equals(addressType, AddressType.IPv4) ? 4 : 16;
        byte[] addressBytes = BitAssistant.subArray(bytes, 4, addressLength);
        // Decode with the same key as the port, before the bytes are parsed as an address.
        xorIPAddress(addressBytes, transactionId);
        String ipAddress = fm.StringExtensions.empty;
        try
        {
            ipAddress = TransportAddress.sanitizeIPAddress(LocalNetwork.getAddress(addressBytes));
        }
        catch (Exception ex)
        {
            // Bytes that cannot be parsed fall back to a blank address of the same family, so the
            // attribute is still returned.
            if (Global.equals(addressType, AddressType.IPv4))
            {
                ipAddress = getBlankIPv4Address();
            }
            else
            {
                ipAddress = getBlankIPv6Address();
            }
        }

        STUNXorPeerAddressAttribute result = new STUNXorPeerAddressAttribute();
        // Kept so that getValueBytes can re-encode with the same key.
        result.setTransactionId(transactionId);
        result.setPort(port);
        result.setIPAddress(ipAddress);
        return result;
    }

    private String _ipAddress;

    /** 
     * The IP address.
     * @return The IP address.
     */
    public String getIPAddress()
    {
        return _ipAddress;
    }

    private int _port;

    /** 
     * The port.
     * @return The port.
     */
    public int getPort()
    {
        return _port;
    }

    private byte[] _transactionId;

    /** 
     * The transaction ID.
     * @return The transaction ID.
     */
    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    /** 
     * Creates data for the attribute value part.
     * @return The attribute value bytes.
     */
    @Override
    byte[] getValueBytes()
    {
        ByteCollection bytes = new ByteCollection();

        // Reserved first byte, always zero.
        bytes.add((byte)0);

        // Add the IP address.
        AddressType addressType = LocalNetwork.getAddressType(getIPAddress());

        if (Global.equals(addressType, AddressType.IPv4))
        {
            bytes.add(STUNAddressFamily.getIPv4());
        }
        else if (Global.equals(addressType, AddressType.IPv6))
        {
            bytes.add(STUNAddressFamily.getIPv6());
        }

        byte[] portBytes = BitAssistant.getShortBytesFromIntegerNetwork(getPort());
        // Encoded with the stored transaction ID; fromValueBytes needs the same ID to decode it.
        xorPort(portBytes, getTransactionId());
        bytes.addRange(portBytes);

        byte[] addressBytes;
        try
        {
            addressBytes = LocalNetwork.getAddressBytes(getIPAddress());
        }
        catch (Exception ex)
        {
            // The blank fallback keeps the address length consistent with the family byte written
            // above.
            if (Global.equals(addressType, AddressType.IPv4))
            {
                addressBytes = getBlankIPv4AddressBytes();
            }
            else
            {
                addressBytes = getBlankIPv6AddressBytes();
            }
        }

        xorIPAddress(addressBytes, getTransactionId());

        bytes.addRange(addressBytes);

        return bytes.toArray();
    }

    /** 
     * The IP address.
     * @param value The IP address.
     */
    public void setIPAddress(String value)
    {
        _ipAddress = value;
    }

    /** 
     * The port.
     * @param value The port.
     */
    public void setPort(int value)
    {
        _port = value;
    }

    /** 
     * The transaction ID.
     * @param value The transaction ID.
     */
    private void setTransactionId(byte[] value)
    {
        _transactionId = value;
    }

    /**
     * Used only by fromValueBytes, which has already sanitized the address.
     */
    private STUNXorPeerAddressAttribute()
    {
    }

    /** 
     * Creates a transport address attribute.
     * @param ipAddress The IP address.
     * @param port The port.
     * @param transactionId The transaction ID.
     */
    public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId)
    {
        // Only this constructor sanitizes; setIPAddress stores the value exactly as given.
        setIPAddress(TransportAddress.sanitizeIPAddress(ipAddress));
        setPort(port);
        setTransactionId(transactionId);
    }

    /** 
     * Returns a string that represents the current attribute.
     * @return A string that represents the current attribute.
     */
    @Override
    public String toString()
    {
        return fm.StringExtensions.format("XOR-PEER-ADDRESS {0}:{1}", getIPAddress(), IntegerExtensions.toString(getPort()));
    }

}
