package fm;

/**
 * A TcpSocket.connectAsync that failed or timed out.
 */
public class TcpConnectFailureArgs extends Dynamic
{
    private TcpSocket _socket;
    private Exception _exception;
    private boolean _timedOut;
    private Object _state;

    public TcpConnectFailureArgs()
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

    public boolean getTimedOut()
    {
        return _timedOut;
    }

    public void setTimedOut(boolean value)
    {
        _timedOut = value;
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
