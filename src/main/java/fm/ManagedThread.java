package fm;

/**
 * A thread that runs a callback once, given itself, with a state object the callback can read.
 * loopBegin and loopEnd mark one pass of the callback's loop; a JVM thread needs no yield point
 * there, so they do nothing.
 */
public class ManagedThread
{
    private final Thread _thread;
    private Object _state;

    public ManagedThread(SingleAction<ManagedThread> callback)
    {
        this(callback, false);
    }

    public ManagedThread(final SingleAction<ManagedThread> callback, boolean isBackground)
    {
        final ManagedThread self = this;
        _thread = new Thread(new Runnable()
        {
            public void run()
            {
                callback.invoke(self);
            }
        }, "fm.ManagedThread");
        _thread.setDaemon(isBackground);
    }

    public void setIsBackground(boolean isBackground)
    {
        _thread.setDaemon(isBackground);
    }

    public Object getState()
    {
        return _state;
    }

    public void setState(Object state)
    {
        _state = state;
    }

    public void start()
    {
        _thread.start();
    }

    public void loopBegin()
    {
    }

    public void loopEnd()
    {
    }

    public static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }
}
