package fm;

/**
 * An accept on a TcpSocket that failed.
 */
public class TcpAcceptFailureArgs extends SocketFailureArgs<TcpSocket>
{
    public TcpAcceptFailureArgs()
    {
    }
}
