package fm;

/**
 * An accept on a TcpSocket that has ended. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class TcpAcceptCompleteArgs extends Dynamic
{
    private TcpSocket _socket;
    private Object _state;

    public TcpAcceptCompleteArgs()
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
