package fm;

/**
 * An exception from a user callback, raised on a thread of its own so that it reaches the
 * uncaught-exception handler without unwinding the library code that called the callback.
 */
public class AsyncException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AsyncException(String message, Exception innerException)
    {
        super(message, innerException);
    }

    public static void asyncThrow(Exception exception, String source)
    {
        final AsyncException ex = new AsyncException(StringExtensions.format("Unhandled exception in {0}.", source), exception);
        Log.error(ex.getMessage(), exception);
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                throw new RuntimeException(ex);
            }
        }, "fm.AsyncException");
        thread.setDaemon(true);
        thread.start();
    }
}
