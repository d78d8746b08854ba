package fm.icelink;

/** 
 * A SendInfo object represents the remote peer to which data should be sent and the data itself.
 */
public class SendInfo
{

    /**
     * Data and peer address are read from this message on every call, so later changes to it are
     * visible through the getters.
     */
    private STUNMessage _indication;

    private TURNAllocation _allocation;

    /** 
     * The TURN allocation on which this data was received. You should send any response
     * from the local allocation address.
     * @return The TURN allocation on which this data was received. You should send any response
     * from the local allocation address.
     */
    public TransportAddress getAllocationAddress()
    {
        // Null when the object was created without an allocation.
        return _allocation == null ? null : new TransportAddress(_allocation.getLocalIPAddress(), _allocation.getLocalPort());
    }

    /** 
     * The data.
     * @return The data.
     */
    public byte[] getData()
    {
        // Requires a non-null indication; returns null when the message carries no data attribute.
        STUNDataAttribute dataAttribute = _indication.getData();
        return dataAttribute == null ? null : dataAttribute.getData();
    }

    /** 
     * The remote peer address to send the data to.
     * @return The remote peer address to send the data to.
     */
    public TransportAddress getPeerAddress()
    {
        STUNXorPeerAddressAttribute xorPeerAddressAttribute = _indication.getXorPeerAddress();
        // A new TransportAddress is built on each call. The result is null when the message has no
        // XOR-PEER-ADDRESS attribute.
        return xorPeerAddressAttribute == null ? null : new TransportAddress(xorPeerAddressAttribute.getIPAddress(), xorPeerAddressAttribute.getPort());
    }

    /** 
     * Create a SendInfo object.
     * @param indication The STUN message.
     */
    /*package*/ SendInfo(STUNMessage indication)
    {
        this(indication, null);
    }

    /** 
     * Creates a SendInfo object.
     * @param indication The STUN message.
     * @param allocation The TURN allocation.
     */
    /*package*/ SendInfo(STUNMessage indication, TURNAllocation allocation)
    {
        _indication = indication;
        _allocation = allocation;
    }

    /** 
     * The data.
     * @param value The data.
     */
    public void setData(byte[] value)
    {
        // Replaces the data attribute on the shared indication itself, not on a copy.
        _indication.setData(new STUNDataAttribute(value));
    }

}
