package fm;

/**
 * A receive on a UdpSocket that has ended, after success or failure. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class UdpReceiveCompleteArgs extends Dynamic
{
    private UdpSocket _socket;
    private Object _state;

    public UdpReceiveCompleteArgs()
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
