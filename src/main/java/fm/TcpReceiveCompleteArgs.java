package fm;

/**
 * A receive on a TcpSocket that has ended.
 */
public class TcpReceiveCompleteArgs extends SocketArgs<TcpSocket>
{
    public TcpReceiveCompleteArgs()
    {
    }
}
