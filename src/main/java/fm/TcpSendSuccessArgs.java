package fm;

/**
 * Bytes sent with TcpSocket.sendAsync.
 */
public class TcpSendSuccessArgs extends SocketArgs<TcpSocket>
{
    public TcpSendSuccessArgs()
    {
    }
}
