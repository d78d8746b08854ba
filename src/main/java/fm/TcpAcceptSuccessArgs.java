package fm;

/**
 * A connection accepted on a listening TcpSocket. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class TcpAcceptSuccessArgs extends SocketArgs<TcpSocket>
{
    private TcpSocket _acceptSocket;

    public TcpAcceptSuccessArgs()
    {
    }

    public TcpSocket getAcceptSocket()
    {
        return _acceptSocket;
    }

    public void setAcceptSocket(TcpSocket value)
    {
        _acceptSocket = value;
    }
}
