package fm;

/**
 * A connection made with TcpSocket.connectAsync; socket is the connected socket.
 */
public class TcpConnectSuccessArgs extends SocketArgs<TcpSocket>
{
    public TcpConnectSuccessArgs()
    {
    }
}
