package fm.icelink;

/**
 * Arguments for the end of a STUN request transaction, after success or failure.
 */
class ICESendRequestCompleteArgs extends ICESendRequestEventArgs
{
    private int _maxAttempts;

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }

    public void setMaxAttempts(int value)
    {
        _maxAttempts = value;
    }
}
