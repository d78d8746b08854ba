package fm;

/**
 * An accept on a TcpSocket that has ended. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class TcpAcceptCompleteArgs extends SocketArgs<TcpSocket>
{
    public TcpAcceptCompleteArgs()
    {
    }
}
