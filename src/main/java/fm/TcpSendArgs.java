/*
 * Carries the bytes for TcpSocket.sendAsync, the caller's state, and success and failure
 * callbacks. Unlike accept and receive there is no completion callback. The constructor sets the
 * buffer and state, and both callbacks stay null until their setters are called.
 */
package fm;

/**
 * Bytes to send with TcpSocket.sendAsync and what to call when the send ends.
 */
public class TcpSendArgs extends Dynamic
{
    private byte[] _buffer;
    private Object _state;
    private SingleAction<TcpSendSuccessArgs> _onSuccess;
    private SingleAction<TcpSendFailureArgs> _onFailure;

    public TcpSendArgs(byte[] buffer, Object state)
    {
        // The array is stored by reference, not copied, so later changes to it show through
        // getBuffer.
        _buffer = buffer;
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

    public Object getState()
    {
        return _state;
    }

    public void setState(Object value)
    {
        _state = value;
    }

    public SingleAction<TcpSendSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpSendSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<TcpSendFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<TcpSendFailureArgs> value)
    {
        _onFailure = value;
    }
}
