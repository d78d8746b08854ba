package fm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callback with a state object once, a given time after start. stop() cancels it and
 * tells whether it did so before the callback ran. start may be called again after the timer
 * has fired or been stopped.
 */
public class TimeoutTimer
{
    private static final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory()
    {
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "fm.TimeoutTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SingleAction<Object> _callback;
    private final Object _state;
    private ScheduledFuture<?> _future;
    private boolean _pending;
    private int _generation;

    public TimeoutTimer(SingleAction<Object> callback, Object state)
    {
        _callback = callback;
        _state = state;
    }

    public synchronized void start(int timeoutMillis)
    {
        if (_future != null)
        {
            _future.cancel(false);
        }
        _pending = true;
        final int generation = ++_generation;
        final TimeoutTimer timer = this;
        _future = _scheduler.schedule(new Runnable()
        {
            public void run()
            {
                timer.fire(generation);
            }
        }, Math.max(0, timeoutMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * True when the timer was running and the callback has not started.
     */
    public synchronized boolean stop()
    {
        if (!_pending)
        {
            return false;
        }
        _pending = false;
        _future.cancel(false);
        return true;
    }

    private void fire(int generation)
    {
        synchronized (this)
        {
            if (!_pending || generation != _generation)
            {
                return;
            }
            _pending = false;
        }
        _callback.invoke(_state);
    }
}
