/*
 * Carries the exception that made a create fail; it reads null until setException is called.
 */
package fm.icelink;

/**
 * Arguments for a failed create.
 */
public class CreateFailureArgs extends BaseLinkArgs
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
