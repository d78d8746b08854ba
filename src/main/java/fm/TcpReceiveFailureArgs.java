package fm;

/**
 * A receive on a TcpSocket that failed, or found the stream closed.
 */
public class TcpReceiveFailureArgs extends SocketFailureArgs<TcpSocket>
{
    public TcpReceiveFailureArgs()
    {
    }
}
