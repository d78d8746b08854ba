package fm;

/**
 * A TcpSocket.connectAsync that failed or timed out.
 */
public class TcpConnectFailureArgs extends SocketFailureArgs<TcpSocket>
{
    private boolean _timedOut;

    public TcpConnectFailureArgs()
    {
    }

    public boolean getTimedOut()
    {
        return _timedOut;
    }

    public void setTimedOut(boolean value)
    {
        _timedOut = value;
    }
}
