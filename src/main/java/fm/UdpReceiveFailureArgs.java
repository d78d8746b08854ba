package fm;

/**
 * A receive on a UdpSocket that failed.
 */
public class UdpReceiveFailureArgs extends Dynamic
{
    private UdpSocket _socket;
    private Exception _exception;
    private Object _state;

    public UdpReceiveFailureArgs()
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
