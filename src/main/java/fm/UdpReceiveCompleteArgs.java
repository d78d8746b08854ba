package fm;

/**
 * A receive on a UdpSocket that has ended, after success or failure. Extends Dynamic so that other socket kinds can attach themselves.
 */
public class UdpReceiveCompleteArgs extends SocketArgs<UdpSocket>
{
    public UdpReceiveCompleteArgs()
    {
    }
}
