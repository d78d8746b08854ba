package fm;

/**
 * What to call when a receive on a UdpSocket ends: success or failure, then completion. The args of those calls carry the state given here.
 */
public class UdpReceiveArgs extends Dynamic
{
    private Object _state;
    private SingleAction<UdpReceiveSuccessArgs> _onSuccess;
    private SingleAction<UdpReceiveFailureArgs> _onFailure;
    private SingleAction<UdpReceiveCompleteArgs> _onComplete;

    public UdpReceiveArgs(Object state)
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

    public SingleAction<UdpReceiveSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public SingleAction<UdpReceiveFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value)
    {
        _onFailure = value;
    }

    public SingleAction<UdpReceiveCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value)
    {
        _onComplete = value;
    }
}
