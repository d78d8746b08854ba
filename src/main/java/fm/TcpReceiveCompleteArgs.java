package fm;

/**
 * A receive on a TcpSocket that has ended.
 */
public class TcpReceiveCompleteArgs extends Dynamic
{
    private TcpSocket _socket;
    private Object _state;

    public TcpReceiveCompleteArgs()
    {
    }

    public TcpSocket getSocket()
    {
        return _socket;
    }

    public void setSocket(TcpSocket value)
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
