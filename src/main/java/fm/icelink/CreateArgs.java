/*
 * Holds up to three callbacks for creating an offer or answer. The getters return exactly what was
 * set, so any callback never set reads back as null.
 */
package fm.icelink;

/**
 * Arguments for creating a local offer or answer on a link.
 */
public class CreateArgs extends fm.Dynamic
{
    private fm.SingleAction<CreateSuccessArgs> _onSuccess;
    private fm.SingleAction<CreateFailureArgs> _onFailure;
    /**
     * Per CreateCompleteArgs, this one follows either outcome, so work needed after both success
     * and failure fits here.
     */
    private fm.SingleAction<CreateCompleteArgs> _onComplete;

    public fm.SingleAction<CreateSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(fm.SingleAction<CreateSuccessArgs> value)
    {
        _onSuccess = value;
    }

    public fm.SingleAction<CreateFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(fm.SingleAction<CreateFailureArgs> value)
    {
        _onFailure = value;
    }

    public fm.SingleAction<CreateCompleteArgs> getOnComplete()
    {
        return _onComplete;
    }

    public void setOnComplete(fm.SingleAction<CreateCompleteArgs> value)
    {
        _onComplete = value;
    }
}
