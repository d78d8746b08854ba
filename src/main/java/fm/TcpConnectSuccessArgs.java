package fm;

/**
 * A connection made with TcpSocket.connectAsync; socket is the connected socket.
 */
public class TcpConnectSuccessArgs extends Dynamic
{
    private TcpSocket _socket;
    private Object _state;

    public TcpConnectSuccessArgs()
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
