package fm;

/**
 * A TcpSocket.sendAsync that failed.
 */
public class TcpSendFailureArgs extends SocketFailureArgs<TcpSocket>
{
    public TcpSendFailureArgs()
    {
    }
}
