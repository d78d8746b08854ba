package fm;

/**
 * Bytes received on a connected TcpSocket (a piece of the stream, not a message).
 */
public class TcpReceiveSuccessArgs extends SocketArgs<TcpSocket>
{
    private byte[] _buffer;

    public TcpReceiveSuccessArgs()
    {
    }

    public byte[] getBuffer()
    {
        return _buffer;
    }

    public void setBuffer(byte[] value)
    {
        _buffer = value;
    }
}
