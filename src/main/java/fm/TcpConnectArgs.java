/*
 * Carries the target address and port, the caller's state, a timeout, and success and failure
 * callbacks for TcpSocket.connectAsync. The constructor sets the address, port and state. The
 * timeout stays 0 and both callbacks stay null until their setters are called. A failure callback
 * receives TcpConnectFailureArgs, whose timedOut flag tells a timeout apart from other failures.
 */
package fm;

/**
 * The address TcpSocket.connectAsync connects to, its timeout in milliseconds (0: the system's), and what to call when it ends.
 */
public class TcpConnectArgs extends Dynamic
{
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String _ipAddress;
    /**
     * Stored as given, with no range check.
     */
    private int _port;
    private Object _state;
    private int _timeout;
    private SingleAction<TcpConnectSuccessArgs> _onSuccess;
    private SingleAction<TcpConnectFailureArgs> _onFailure;

    public TcpConnectArgs(String ipAddress, int port, Object state)
    {
        _ipAddress = ipAddress;
        _port = port;
        _state = state;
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

    public int getTimeout()
    {
        return _timeout;
    }

    public void setTimeout(int value)
    {
        _timeout = value;
    }

    public SingleAction<TcpConnectSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpConnectSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<TcpConnectFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<TcpConnectFailureArgs> value)
    {
        _onFailure = value;
    }
}
