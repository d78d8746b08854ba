package fm;

/**
 * A receive on a UdpSocket that failed.
 */
public class UdpReceiveFailureArgs extends SocketFailureArgs<UdpSocket>
{
    public UdpReceiveFailureArgs()
    {
    }
}
