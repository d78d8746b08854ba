package fm;

/**
 * A UdpSocket.sendAsync that failed.
 */
public class UdpSendFailureArgs extends SocketFailureArgs<UdpSocket>
{
    public UdpSendFailureArgs()
    {
    }
}
