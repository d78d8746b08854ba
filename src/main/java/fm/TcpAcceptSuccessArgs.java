package fm;

/**
 * A connection accepted on a listening TcpSocket. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class TcpAcceptSuccessArgs extends Dynamic
{
    private TcpSocket _socket;
    private TcpSocket _acceptSocket;
    private Object _state;

    public TcpAcceptSuccessArgs()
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

    public TcpSocket getAcceptSocket()
    {
        return _acceptSocket;
    }

    public void setAcceptSocket(TcpSocket value)
    {
        _acceptSocket = value;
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
