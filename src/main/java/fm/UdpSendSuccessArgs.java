package fm;

/**
 * A datagram sent with UdpSocket.sendAsync.
 */
public class UdpSendSuccessArgs extends SocketArgs<UdpSocket>
{
    public UdpSendSuccessArgs()
    {
    }
}
