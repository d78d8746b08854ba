package fm;

/**
 * A wait/notify condition. halt waits until pulse is called (or the timeout passes); a timeout
 * of 0 or less does not wait. Callers may hold the condition's monitor around halt.
 */
public class ManagedCondition
{
    public synchronized void halt()
    {
        try
        {
            wait();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void halt(int timeoutMillis)
    {
        if (timeoutMillis <= 0)
        {
            return;
        }
        try
        {
            wait(timeoutMillis);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void halt(long timeoutMillis)
    {
        halt((int)Math.min(timeoutMillis, Integer.MAX_VALUE));
    }

    public synchronized void pulse()
    {
        notifyAll();
    }
}
