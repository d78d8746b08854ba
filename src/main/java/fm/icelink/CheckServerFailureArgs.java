package fm.icelink;

/**
 * A server check that failed, with the reason.
 */
public class CheckServerFailureArgs extends CheckServerOutputArgs
{
    private Exception _exception;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }
}
