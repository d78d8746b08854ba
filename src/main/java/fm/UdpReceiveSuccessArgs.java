package fm;

/**
 * A datagram received on a UdpSocket, with the sender's address. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class UdpReceiveSuccessArgs extends SocketArgs<UdpSocket>
{
    private byte[] _buffer;
    private String _remoteIPAddress;
    private int _remotePort;
    private int _discardedPacketCount;

    public UdpReceiveSuccessArgs()
    {
    }

    public byte[] getBuffer()
    {
        return _buffer;
    }

    public void setBuffer(byte[] value)
    {
        _buffer = value;
    }

    public String getRemoteIPAddress()
    {
        return _remoteIPAddress;
    }

    public void setRemoteIPAddress(String value)
    {
        _remoteIPAddress = value;
    }

    public int getRemotePort()
    {
        return _remotePort;
    }

    public void setRemotePort(int value)
    {
        _remotePort = value;
    }

    public int getDiscardedPacketCount()
    {
        return _discardedPacketCount;
    }

    public void setDiscardedPacketCount(int value)
    {
        _discardedPacketCount = value;
    }
}
