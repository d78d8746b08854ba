package fm;

/**
 * A datagram sent with UdpSocket.sendAsync.
 */
public class UdpSendSuccessArgs extends Dynamic
{
    private UdpSocket _socket;
    private Object _state;

    public UdpSendSuccessArgs()
    {
    }

    public UdpSocket getSocket()
    {
        return _socket;
    }

    public void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    public Object getState()
    {
        return _state;
    }

    public void setState(Object value)
    {
        _state = value;
    }
}
