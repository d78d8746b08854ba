/*
 * Holds the caller's state and up to three callbacks for a receive on a connected TcpSocket. The
 * success callback takes TcpReceiveSuccessArgs, whose buffer holds one piece of the stream. The
 * failure callback takes TcpReceiveFailureArgs and the completion callback takes
 * TcpReceiveCompleteArgs. Only the state is set by the constructor; the callbacks stay null until
 * set.
 */
package fm;

/**
 * What to call when a receive on a connected TcpSocket ends: success or failure, then completion.
 */
public class TcpReceiveArgs extends Dynamic
{
    /**
     * Any object the caller chooses; it can be replaced after construction.
     */
    private Object _state;
    private SingleAction<TcpReceiveSuccessArgs> _onSuccess;
    private SingleAction<TcpReceiveFailureArgs> _onFailure;
    private SingleAction<TcpReceiveCompleteArgs> _onComplete;

    public TcpReceiveArgs(Object state)
    {
        _state = state;
    }

    public Object getState()
    {
        return _state;
    }

    public void setState(Object value)
    {
        _state = value;
    }

    public SingleAction<TcpReceiveSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpReceiveSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<TcpReceiveFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<TcpReceiveFailureArgs> value)
    {
        _onFailure = value;
    }

    public SingleAction<TcpReceiveCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<TcpReceiveCompleteArgs> value)
    {
        _onComplete = value;
    }
}
