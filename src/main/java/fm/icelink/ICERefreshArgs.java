/*
 * Holds the success and failure callbacks for one refresh of a relayed candidate's allocation.
 * Success args carry no data, and failure args carry only the exception.
 */
package fm.icelink;

/**
 * Arguments for refreshing the allocation behind a relayed candidate.
 */
class ICERefreshArgs extends fm.Dynamic
{
    /**
     * Both start null, and there is no completion callback.
     */
    private fm.SingleAction<ICERefreshSuccessArgs> _onSuccess;
    private fm.SingleAction<ICERefreshFailureArgs> _onFailure;

    public fm.SingleAction<ICERefreshSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<ICERefreshSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<ICERefreshFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<ICERefreshFailureArgs> value)
    {
        _onFailure = value;
    }
}
