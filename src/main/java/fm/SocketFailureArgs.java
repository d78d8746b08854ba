package fm;

/**
 * Base of the arguments for a TcpSocket or UdpSocket operation that failed.
 */
public abstract class SocketFailureArgs<T> extends SocketArgs<T>
{
    private Exception _exception;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
