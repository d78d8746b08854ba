package fm.icelink;

/**
 * An in-progress or completed receive operation.
 */
public class ReceiveInfo
{
    private STUNMessage _indication;
    private TURNAllocation _allocation;

    /**
     * Gets the address of the allocation responsible for the receive operation.
     * @returns If the receive operation succeeded, the address of the allocation which relayed the data, otherwise null.
     */
    public TransportAddress getAllocationAddress()
    {
        // A new TransportAddress is built on each call from the allocation's local IP and port. It
        // is null when the operation was built without an allocation.
        return _allocation == null ? null : new TransportAddress(_allocation.getLocalIPAddress(), _allocation.getLocalPort());
    }

    /**
     * Gets the data received during the receive operation.
     * @returns If the receive operation succeeded, the data which was received, otherwise null.
     */
    public byte[] getData()
    {
        // Only the allocation is null-checked. The indication must be non-null, or this throws.
        STUNDataAttribute data = _indication.getData();
        return data == null ? null : data.getData();
    }

    /**
     * Gets the address of the sender of the receive operation.
     * @returns If the receive operation succeeded, the address of the peer which sent the data, otherwise null.
     */
    public TransportAddress getPeerAddress()
    {
        // The peer address is taken from the allocation's client address, not from the indication.
        return _allocation == null ? null : new TransportAddress(_allocation.getClientAddress().getIPAddress(), _allocation.getClientAddress().getPort());
    }

    ReceiveInfo(STUNMessage indication, TURNAllocation allocation)
    {
        _indication = indication;
        _allocation = allocation;
    }

    public void setData(byte[] value)
    {
        // This replaces the data attribute on the held indication, so later getData calls return
        // this value.
        _indication.setData(new STUNDataAttribute(value));
    }
}
