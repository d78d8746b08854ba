/*
 * Holds the caller's state and up to three callbacks for an accept on a listening TcpSocket. The
 * success callback takes TcpAcceptSuccessArgs, the failure callback takes TcpAcceptFailureArgs and
 * the completion callback takes TcpAcceptCompleteArgs. Only the state is set by the constructor;
 * the callbacks stay null until their setters are called.
 */
package fm;

/**
 * What to call when an accept on a listening TcpSocket ends: success or failure, then completion.
 */
public class TcpAcceptArgs extends Dynamic
{
    /**
     * Any object the caller chooses; it can be replaced after construction.
     */
    private Object _state;
    private SingleAction<TcpAcceptSuccessArgs> _onSuccess;
    private SingleAction<TcpAcceptFailureArgs> _onFailure;
    private SingleAction<TcpAcceptCompleteArgs> _onComplete;

    public TcpAcceptArgs(Object state)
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

    public SingleAction<TcpAcceptSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<TcpAcceptSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<TcpAcceptFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<TcpAcceptFailureArgs> value)
    {
        _onFailure = value;
    }

    public SingleAction<TcpAcceptCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<TcpAcceptCompleteArgs> value)
    {
        _onComplete = value;
    }
}
