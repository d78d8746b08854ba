package fm;

/**
 * A receive on a TcpSocket that failed, or found the stream closed.
 */
public class TcpReceiveFailureArgs extends Dynamic
{
    private TcpSocket _socket;
    private Exception _exception;
    private Object _state;

    public TcpReceiveFailureArgs()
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

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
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
