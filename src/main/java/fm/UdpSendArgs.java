/*
 * Holds the datagram, its destination address and port, a caller state object and two optional
 * callbacks for UdpSocket.sendAsync. The socket reads these during the call and copies the state
 * into the success or failure args it passes back. A null callback means that outcome is not
 * reported.
 */
package fm;

/**
 * A datagram to send with UdpSocket.sendAsync, its destination, and what to call when the send ends.
 */
public class UdpSendArgs extends Dynamic
{
    /**
     * Sent whole, as one datagram whose length is the array length.
     */
    private byte[] _buffer;
    /**
     * Resolved with InetAddress.getByName at send time, so a host name works as well as a literal
     * address.
     */
    private String _ipAddress;
    private int _port;
    /**
     * The socket does nothing with it except copy it into the result args.
     */
    private Object _state;
    private SingleAction<UdpSendSuccessArgs> _onSuccess;
    private SingleAction<UdpSendFailureArgs> _onFailure;

    public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state)
    {
        _buffer = buffer;
        _ipAddress = ipAddress;
        _port = port;
        _state = state;
    }

    public byte[] getBuffer()
    {
        return _buffer;
    }

    public void setBuffer(byte[] value)
    {
        _buffer = value;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public void setIPAddress(String value)
    {
        _ipAddress = value;
    }

    public int getPort()
    {
        return _port;
    }

    public void setPort(int value)
    {
        _port = value;
    }

    public Object getState()
    {
        return _state;
    }

    public void setState(Object value)
    {
        _state = value;
    }

    public SingleAction<UdpSendSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<UdpSendFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<UdpSendFailureArgs> value)
    {
        _onFailure = value;
    }
}
