package fm;

/**
 * Base of the arguments a TcpSocket or UdpSocket passes to its callbacks: the socket and the
 * caller's state.
 */
public abstract class SocketArgs<T> extends Dynamic
{
    private T _socket;
    private Object _state;

    public T getSocket()
    {
        return _socket;
    }

    public void setSocket(T value)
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
