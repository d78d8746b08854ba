package fm.icelink;

/**
 * Arguments for a STUN request transaction that failed or timed out.
 */
class ICESendRequestFailureArgs extends ICESendRequestCompleteArgs
{
    private Exception _exception;
    private boolean _stopped;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }

    public boolean getStopped()
    {
        return _stopped;
    }

    public void setStopped(boolean value)
    {
        _stopped = value;
    }
}
