package fm;

/**
 * Bytes received on a connected TcpSocket (a piece of the stream, not a message).
 */
public class TcpReceiveSuccessArgs extends Dynamic
{
    private TcpSocket _socket;
    private byte[] _buffer;
    private Object _state;

    public TcpReceiveSuccessArgs()
    {
    }

    public TcpSocket getSocket()
    {
        return _socket;
    }

    public void setSocket(TcpSocket value)
    {
        _socket = value;
    }

    public byte[] getBuffer()
    {
        return _buffer;
    }

    public void setBuffer(byte[] value)
    {
        _buffer = value;
    }

    public Object getState()
    {
        return _state;
    }

    public void setState(Object value)
    {
        _state = value;
    }
}
