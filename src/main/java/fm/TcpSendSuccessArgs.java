package fm;

/**
 * Bytes sent with TcpSocket.sendAsync.
 */
public class TcpSendSuccessArgs extends Dynamic
{
    private TcpSocket _socket;
    private Object _state;

    public TcpSendSuccessArgs()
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
