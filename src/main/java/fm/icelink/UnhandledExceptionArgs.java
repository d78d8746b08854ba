package fm.icelink;

/**
 * Arguments for an exception thrown by an application handler. A handler that deals with it
 * sets handled; otherwise the exception is rethrown on another thread.
 */
public class UnhandledExceptionArgs
{
    private Exception _exception;
    private boolean _handled;

    public Exception getException()
    {
        return _exception;
    }

    public void setException(Exception value)
    {
        _exception = value;
    }

    public boolean getHandled()
    {
        return _handled;
    }

    public void setHandled(boolean value)
    {
        _handled = value;
    }
}
